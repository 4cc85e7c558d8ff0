/*
 * Serializable snapshot of one task's progress (id, bytes read, total bytes and a numeric status)
 * that DownloadService fills and attaches to its status broadcasts; getStatusDesc turns a status
 * code into a localized label.
 */
package com.brimeno.android.download;

import android.content.Context;

import com.brimeno.android.R;

import java.io.Serializable;

public class DownloadStatus implements Serializable {

    private long bytesReaded;

    private long bytesTotal;

    private int status;

    private String taskId;

    /**
     * Codes 0 to 4 map to the waitting, downloading, paused, failed and finished strings; any
     * other value returns the unknown string.
     */
    public static final String getStatusDesc(Context context, int status) {
        if (status == 1)
            return context.getString(R.string.downloading);
        if (status == 0)
            return context.getString(R.string.waitting);
        if (status == 3)

            return context.getString(R.string.failed);

        if (status == 2)

            return context.getString(R.string.paused);

        if (status == 4)

            return context.getString(R.string.finished);

        return context.getString(R.string.unknown);

    }

    public long getBytesReaded() {
        return bytesReaded;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public String getId() {
        return taskId;
    }

    /**
     * Returns 0 when the total is zero or negative, which avoids dividing by zero. Otherwise the
     * percentage is truncated: 512 of 2048 bytes gives 51200 / 2048 = 25.
     */
    public int getReadPercent() {
        if (bytesTotal <= 0)
            return 0;
        return (int) (bytesReaded * 100 / bytesTotal);
    }

    public int getStatus() {
        return status;
    }

    public void setBytesReaded(long bytesReaded) {
        this.bytesReaded = bytesReaded;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public void setId(String id) {
        this.taskId = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
