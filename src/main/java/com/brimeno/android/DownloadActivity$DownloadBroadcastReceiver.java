package com.brimeno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DownloadActivity$DownloadBroadcastReceiver extends BroadcastReceiver {
	final DownloadActivity activity;
	DownloadActivity$DownloadBroadcastReceiver(DownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.brimeno.android.download.ACTION_TASK_CHAGED".equals(intent.getAction())) {
			this.activity.loadTasks();
		} else if ("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED".equals(intent
				.getAction())) {
			this.activity.loadTasks();
		}
	}
}
