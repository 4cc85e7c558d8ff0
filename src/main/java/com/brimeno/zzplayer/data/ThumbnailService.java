package com.brimeno.zzplayer.data;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;

import io.vov.vitamio.ThumbnailUtils;
import io.vov.vitamio.Vitamio;

public class ThumbnailService extends Service implements Runnable {

	private String url;

	private int thumbId;

	private String caller;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Starts without a URL are ignored. Each start overwrites the fields, so the latest
		// request wins.
		final String url = intent.getStringExtra("com.brimeno.android.EXTRA_URL");
		if (!TextUtils.isEmpty(url)) {
			this.caller = intent.getStringExtra("com.brimeno.android.EXTRA_CALLER");
			this.url = url;
			this.thumbId = intent.getIntExtra("com.brimeno.android.EXTRA_ID", 0);
			// run() is called directly, so the thumbnail is made synchronously inside
			// onStartCommand.
			new Thread(this).run();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		// If Vitamio is not initialized, nothing is broadcast and the service does not stop
		// itself.
		if (Vitamio.isInitialized(this, -1)) {
			final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this,
					url, 3);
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
			stopSelf();
		}
	}
}
