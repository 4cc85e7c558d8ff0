// Stand-in for the transcoding SDK's com.lorralix.android.transcommusdk.client.TransferEngine (not
// served): runs enqueued TransferTasks in order on one worker thread once started.
package com.lorralix.android.transcommusdk.client;

import android.content.Context;

import java.util.ArrayDeque;

public class TransferEngine {
	private final ArrayDeque<TransferTask> queue = new ArrayDeque<TransferTask>();
	private TransferTask current;
	private Thread worker;

	public TransferEngine(Context context) {
	}

	public synchronized void start() {
		if (worker != null) {
			return;
		}
		worker = new Thread("TransferEngine") {
			@Override
			public void run() {
				while (true) {
					TransferTask task;
					synchronized (TransferEngine.this) {
						while (queue.isEmpty()) {
							try {
								TransferEngine.this.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						task = current = queue.poll();
					}
					task.run();
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void enqueue(TransferTask task) {
		queue.add(task);
		notifyAll();
	}

	/** The task taken last (running or finished), else the first one waiting, else null. */
	public synchronized TransferTask getTask() {
		return current != null ? current : queue.peek();
	}
}
