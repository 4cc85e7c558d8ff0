package com.brimeno.zzplayer.data;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;

import io.vov.vitamio.ThumbnailUtils;
import io.vov.vitamio.Vitamio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailService extends Service implements Runnable {

	private String url;

	private int thumbId;

	private String caller;

	private int startId;

	// Makes the thumbnails off the main thread, one request at a time in the order of the starts.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Starts without a URL, and a sticky restart's null intent, are ignored. Each request sets
		// the fields on the worker thread just before its run().
		final String url = intent == null ? null : intent.getStringExtra("com.brimeno.android.EXTRA_URL");
		if (!TextUtils.isEmpty(url)) {
			final String caller = intent.getStringExtra("com.brimeno.android.EXTRA_CALLER");
			final int thumbId = intent.getIntExtra("com.brimeno.android.EXTRA_ID", 0);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					ThumbnailService.this.caller = caller;
					ThumbnailService.this.url = url;
					ThumbnailService.this.thumbId = thumbId;
					ThumbnailService.this.startId = startId;
					ThumbnailService.this.run();
				}
			});
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		// If Vitamio is not initialized, nothing is broadcast and the service does not stop
		// itself.
		if (Vitamio.isInitialized(this, -1)) {
			final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this,
					url, ThumbnailUtils.MICRO_KIND);
			if (bitmap != null) {
				final Intent intent = new Intent(
						"com.brimeno.android.ACTION_GETTHUMBNAIL");
				// Caller, id and url are echoed back so receivers can match the thumbnail to their
				// request.
				intent.putExtra("com.brimeno.android.EXTRA_CALLER", caller);
				intent.putExtra("com.brimeno.android.EXTRA_ID", thumbId);
				intent.putExtra("com.brimeno.android.EXTRA_URL", url);
				intent.putExtra("com.brimeno.android.EXTRA_THUMB", bitmap);
				sendBroadcast(intent);
			}
			// Stops only when no later start has come, so its request is still made.
			stopSelf(startId);
		}
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
