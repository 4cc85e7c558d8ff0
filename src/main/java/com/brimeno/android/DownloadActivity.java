/*
 * Lists the download tasks held by DownloadHelper, one row per task showing name, description,
 * status text, a progress bar, and pause and delete buttons. loadTasks copies the shared task map
 * into an array and hands it to the adapter, or closes the screen when no tasks remain. While the
 * activity is started, a receiver reloads the list whenever either task-change broadcast arrives.
 * Row buttons act through DownloadHelper and then reload. The adapter is created in onCreate, so
 * loadTasks must not run before it.
 */
package com.brimeno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeno.android.download.DownloadHelper;
import com.brimeno.android.download.DownloadItemHolder;
import com.brimeno.android.download.DownloadMessage;
import com.brimeno.android.download.DownloadStatus;

public class DownloadActivity extends ActionBarActivity {

	/**
	 * Builds a snapshot so the adapter never reads the live map; deleting the last remaining task
	 * therefore ends in finish() instead of an empty list.
	 */
	protected void loadTasks() {
		SparseArray<DownloadMessage> tasks = DownloadHelper.getTasks();
		DownloadMessage[] msgAry = null;
		// Holding the map's monitor keeps size() and valueAt(i) consistent during the copy, as far
		// as writers lock the same object.
		synchronized (tasks) {
			msgAry = new DownloadMessage[tasks.size()];
			for (int i = 0; i < msgAry.length; i++) {
				msgAry[i] = tasks.valueAt(i);
			}
		}
		if (msgAry.length < 1) {
			finish();
		} else {
			adapter.updateData(msgAry);
		}
	}

	private ListView listView;
	private DownloadAdapter adapter;
	private DownloadBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new DownloadAdapter(this);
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

		// A new receiver is made on each start and paired with the unregister in onStop; tasks are
		// loaded after registering so changes from then on trigger a reload.
		receiver = new DownloadBroadcastReceiver(this);
		// onReceive compares actions by exact string, so the spelling here and there must stay
		// identical.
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

	public static class DownloadAdapter extends BaseAdapter {

		final DownloadActivity activity;
		protected DownloadAdapter(DownloadActivity activity) {
			this.activity = activity;
		}

		/**
		 * Starts as an empty array so getCount returns 0 before the first loadTasks.
		 */
		private DownloadMessage[] messages = new DownloadMessage[0];

		@Override
		public int getCount() {
			return messages.length;
		}

		@Override
		public Object getItem(int position) {
			return messages[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row index, so ids shift whenever updateData replaces the array.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadItemHolder holder = null;

			// Recycled rows keep their view lookups in a holder stored as the tag; only freshly
			// inflated rows do findViewById.
			if (convertView == null) {
				holder = new DownloadItemHolder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.view_notification, parent, false);
				holder.mTextViewName = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.mTextViewDesc = (TextView) convertView
						.findViewById(R.id.txt_desc);
				holder.mTextViewStatus = (TextView) convertView
						.findViewById(R.id.txt_status);
				holder.mProgress = (ProgressBar) convertView
						.findViewById(android.R.id.progress);
				holder.mButtonPause = (ImageButton) convertView
						.findViewById(R.id.btn_pause);
				holder.mButtonDelete = (ImageButton) convertView
						.findViewById(R.id.btn_delete);

				convertView.setTag(holder);
			} else {
				holder = (DownloadItemHolder) convertView.getTag();
			}

			// Captured as final so each row's listeners act on the task bound now; listeners are
			// reassigned on every bind because a recycled view still carries the previous row's.
			final DownloadMessage message = messages[position];
			holder.mTextViewName.setText(message.getTitle());
			holder.mTextViewDesc.setText(message.getDesc());
			holder.mTextViewStatus.setText(DownloadStatus.getStatusDesc(activity,  message.getStatus()));
			// Progress is in tenths of a percent against max 1000: 250 of 1000 bytes gives 250; a
			// total of 0 or less gives 0, avoiding division by zero.
			int progress=message.getTotalSize() > 0 ? (int) (1000 * message.getBytesReaded() / message.getTotalSize()) : 0;
			holder.mProgress.setMax(1000);
			holder.mProgress.setProgress(progress);

			holder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DownloadHelper.deleteTask(activity,  message.getId());
					activity.loadTasks();
				}
			});

			holder.mButtonPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The reload is deferred, and the Handler made here posts to the looper of the
					// thread running the click, the UI thread.
					DownloadHelper.toggleTask(activity,  message.getId());
					// 200ミリ秒待って更新する
					new Handler().postDelayed(new Runnable() {
						public void run() {
							activity.loadTasks();
						}
					}, 200);
				}
			});

			// Status 0 hides the button; 1, 2 and 3 choose pause, resume and retry icons. Any
			// other value shows the button with whatever icon the recycled view had.
			if (message.getStatus() == 0) {
				holder.mButtonPause.setVisibility(View.GONE);
			} else {
				if (message.getStatus() == 3) {
					holder.mButtonPause.setImageResource(R.drawable.core_btn_retry);
				} else if (message.getStatus() == 2) {
					holder.mButtonPause.setImageResource(R.drawable.core_btn_resume);
				} else if (message.getStatus() == 1) {
					holder.mButtonPause.setImageResource(R.drawable.core_btn_pause);
				}
				holder.mButtonPause.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Keeps the given array itself and asks the ListView to rebind its rows.
		 */
		public void updateData(DownloadMessage[] messages) {
			this.messages = messages;
			this.notifyDataSetChanged();
		}
	}

	static class DownloadBroadcastReceiver extends BroadcastReceiver {
		final DownloadActivity activity;
		DownloadBroadcastReceiver(DownloadActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions lead to the same full reload.
			if ("com.brimeno.android.download.ACTION_TASK_CHAGED".equals(intent.getAction())) {
				this.activity.loadTasks();
			} else if ("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED".equals(intent
					.getAction())) {
				this.activity.loadTasks();
			}
		}
	}
}
