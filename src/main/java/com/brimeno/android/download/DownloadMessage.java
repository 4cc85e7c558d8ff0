/*
 * A stored task record extended with a count of bytes read. It can be reduced to a DownloadStatus
 * that carries the id, the bytes read, the total size and the status.
 */
package com.brimeno.android.download;

import com.brimeno.android.data.DownloadEngineDB;

import java.io.Serializable;

public class DownloadMessage
    extends DownloadEngineDB.Task
    implements Serializable
{
    public static final String EXTRA_BYTES_READED = "bytes_readed";
    private long bytesReaded;

    public DownloadMessage()
    {
    }

    public DownloadMessage(DownloadEngineDB.Task task)
    {
        // The record's fields come from the given task through the parent's copy; bytesReaded
        // starts at 0.
        super.copy(task);
    }

    public long getBytesReaded()
    {
        return bytesReaded;
    }

    public void setBytesReaded(long readedSize)
    {
        bytesReaded = readedSize;
    }

    public DownloadStatus toDownloadStatus()
    {
        DownloadStatus result = new DownloadStatus();
        result.setId(getId());
        result.setBytesReaded(getBytesReaded());
        result.setBytesTotal(getTotalSize());
        result.setStatus(getStatus());
        return result;
    }
}
