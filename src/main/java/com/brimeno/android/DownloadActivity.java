package com.brimeno.android;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ListView;

import com.brimeno.android.download.DownloadHelper;
import com.brimeno.android.download.DownloadMessage;

public class DownloadActivity extends ActionBarActivity {

	/**
	 * Copies the shared task list under its lock, so the adapter gets its own array and later
	 * changes to the list don't alter the rows already shown.
	 */
	protected void loadTasks() {
		SparseArray<DownloadMessage> tasks = DownloadHelper.getTasks();
		DownloadMessage[] msgAry = null;
		synchronized (tasks) {
			msgAry = new DownloadMessage[tasks.size()];
			for (int i = 0; i < msgAry.length; i++) {
				msgAry[i] = tasks.valueAt(i);
			}
		}
		// With no tasks the screen closes rather than showing an empty list. This includes the
		// first onStart when nothing is queued.
		if (msgAry.length < 1) {
			finish();
		} else {
			adapter.updateData(msgAry);
		}
	}

	private ListView listView;
	private DownloadActivity$DownloadAdapter adapter;
	private DownloadActivity$DownloadBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new DownloadActivity$DownloadAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The receiver is registered in onStart and removed in onStop, so the list only refreshes
		// while visible. loadTasks then picks up changes made while stopped.
		receiver = new DownloadActivity$DownloadBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter("com.brimeno.android.download.ACTION_TASK_CHAGED");
		filter.addAction("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED");
		registerReceiver(receiver, filter);
		loadTasks();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
}
