package com.brimeno.android.download;

import com.brimeno.android.conf.AsyncTaskPools;

/**
 * Starts the queued tasks on the download pool while the engine runs.
 */
public class TaskManageThread extends Thread {

    private final TaskQueue queue;

    private volatile boolean finished = false;

    public TaskManageThread(TaskQueue queue) {
        super("DownloadTaskManageThread");
        this.queue = queue;
    }

    @Override
    public void run() {
        while (!finished) {
            try {
                AsyncTaskPools.sDownloadExecutor.execute(queue.takeTask());
            } catch (InterruptedException e) {
            }
        }
    }

    /** Stops taking tasks and stops the running ones (their temp files stay for a resume). */
    public void requestFinish() {
        finished = true;
        interrupt();
        queue.cancelRunning();
    }
}
