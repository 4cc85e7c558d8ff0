package com.brimeno.android.download;

/**
 * Told on the engine's event handler thread what happens to a download task.
 */
public interface DownloadTaskListener {

    void queuedTask(DownloadTask task);

    void preDownload(DownloadTask task);

    void resumedDownload(DownloadTask task);

    void pausedDownload(DownloadTask task);

    void deletedDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);

    void finishDownload(DownloadTask task);

    void updateProcess(DownloadTask task);
}
