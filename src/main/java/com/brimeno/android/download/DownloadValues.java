/*
 * Puts a download task into an intent and reads it back, and sets the status extra of the
 * broadcasts.
 */
package com.brimeno.android.download;

import android.content.Intent;

import com.brimeno.android.data.DownloadEngineDB;

/**
 * The intent extras DownloadService and its callers exchange.
 */
public final class DownloadValues {

    public static void setTask(Intent intent, DownloadEngineDB.Task task) {
        // The id is also stored on its own, so a receiver can read it without deserializing the
        // task.
        intent.putExtra("id", task.getId());
        intent.putExtra("task", task);
    }

    public static DownloadEngineDB.Task getTask(Intent intent) {
        return (DownloadEngineDB.Task) intent.getSerializableExtra("task");
    }

    /** Extras of the status broadcasts. */
    public static final class Message {

        public static void setDownloadStatus(Intent intent, DownloadStatus status) {
            intent.putExtra("download_status", status);
        }
    }
}
