/*
 * A final wrapper that builds a TransferEngine from a Context and forwards start, task lookup and
 * enqueue to it, with enqueue wrapping the URL and path in a TransferTask.
 */
package com.lorralix.android.transcommusdk.client;

import android.content.Context;

public final class TransferClient {

	private TransferEngine engine;

	public TransferClient(Context context) {
		this.engine = new TransferEngine(context);
	}

	public final void start() {
		this.engine.start();
	}

	/**
	 * タスクを登録します。
	 */
	public final void enqueue(String url, String path) {
		this.engine.enqueue(new TransferTask(url, path));
	}

	public final TransferTask getTask() {
		return this.engine.getTask();
	}

}
