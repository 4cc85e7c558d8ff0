package com.brimeno.android;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeno.android.download.DownloadHelper;
import com.brimeno.android.download.DownloadItemHolder;
import com.brimeno.android.download.DownloadMessage;
import com.brimeno.android.download.DownloadStatus;

public class DownloadActivity$DownloadAdapter extends BaseAdapter {

	final DownloadActivity activity;
	protected DownloadActivity$DownloadAdapter(DownloadActivity activity) {
		this.activity = activity;
	}

	/**
	 * Starts empty, so getCount is 0 until the first updateData.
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
		// Ids are positions, so the same id can point to another task after a reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadItemHolder holder = null;

		// Child views are looked up once and cached in the tag; recycled rows reuse that holder.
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

		final DownloadMessage message = messages[position];
		holder.mTextViewName.setText(message.getTitle());
		holder.mTextViewDesc.setText(message.getDesc());
		holder.mTextViewStatus.setText(DownloadStatus.getStatusDesc(activity,  message.getStatus()));
		// Progress is in tenths of a percent: 250 of 1000 bytes gives 250 against a max of 1000. A
		// total of 0 or less shows 0 and avoids dividing by zero.
		int progress=message.getTotalSize() > 0 ? (int) (1000 * message.getBytesReaded() / message.getTotalSize()) : 0;
		holder.mProgress.setMax(1000);
		holder.mProgress.setProgress(progress);

		// Listeners are set again on every bind, so a recycled row acts on its current message and
		// not the one it showed before.
		holder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If this delete leaves no tasks, loadTasks closes the screen.
				DownloadHelper.deleteTask(activity,  message.getId());
				activity.loadTasks();
			}
		});

		holder.mButtonPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reload runs 200 ms after the toggle, not at once. The Handler is created on
				// the click thread and posts back to it.
				DownloadHelper.toggleTask(activity,  message.getId());
				// 200ミリ秒待って更新する
				new Handler().postDelayed(new Runnable() {
					public void run() {
						activity.loadTasks();
					}
				}, 200);
			}
		});

		// Status 0 hides the button; 3, 2 and 1 show retry, resume and pause. Any other status
		// leaves the image unchanged but still shows the button.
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

	public void updateData(DownloadMessage[] messages) {
		this.messages = messages;
		this.notifyDataSetChanged();
	}
}
