package com.brimeno.android.download;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The tasks waiting to download and those downloading; at most MAX_RUNNING run at a time.
 */
public class TaskQueue {

    static final int MAX_RUNNING = 3;

    private final LinkedList<DownloadTask> waiting = new LinkedList<DownloadTask>();

    private final ArrayList<DownloadTask> running = new ArrayList<DownloadTask>();

    public synchronized void putTask(DownloadTask task) {
        if (!waiting.contains(task) && !running.contains(task)) {
            waiting.add(task);
            notifyAll();
        }
    }

    /** Drops a waiting task, or frees the place of a running one. */
    public synchronized void removeTask(DownloadTask task) {
        waiting.remove(task);
        if (running.remove(task)) {
            notifyAll();
        }
    }

    /** Waits for a task to wait and a place to run it; the task then counts as running. */
    synchronized DownloadTask takeTask() throws InterruptedException {
        while (waiting.isEmpty() || running.size() >= MAX_RUNNING) {
            wait();
        }
        DownloadTask task = waiting.removeFirst();
        running.add(task);
        return task;
    }

    synchronized void cancelRunning() {
        for (DownloadTask task : running) {
            task.cancel();
        }
        running.clear();
    }
}
