package com.brimeno.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.brimeno.android.utils.MediaUtils;

import java.lang.ref.SoftReference;

/**
 * Decodes video thumbnails on background threads into a soft-reference cache keyed by video id.
 * Key -1 holds the placeholder, so a video id of -1 would share its slot.
 */
public class MediaThumbnailImageLoader {
	private final int width;
	private final int height;
	private final int boundsHeight;
	SparseArray cache;

	public MediaThumbnailImageLoader(final int width, final int height) {
		this.width = width;
		this.height = height;
		// Same rule as AsyncOnlineImageLoader: width 200 and height 75 give a bounds height of
		// 150.
		this.boundsHeight = this.width * this.height / 100;
		cache = new SparseArray();
	}

	/**
	 * Blocks the calling thread. Returns null when context is null or no thumbnail bitmap comes
	 * back.
	 */
	final Drawable loadVideoThumbnail(final Context context, final int videoId) {
		Drawable drawable = null;
		if (context != null) {
			Bitmap bitmap = MediaUtils.getVideoThumbnail(context, videoId);
			if (bitmap != null) {
				bitmap = MediaUtils.normalizeBitmap(bitmap, this.width,
						this.height);
				drawable = new BitmapDrawable(context.getResources(), bitmap);
				drawable.setBounds(0, 0, this.width, this.boundsHeight);
			}
		}
		return drawable;
	}

	public Drawable createEmptyDrawable(final Context context) {
		Drawable drawable;
		SoftReference softReference = (SoftReference) this.cache.get(-1);
		if (softReference != null) {
			drawable = (Drawable) softReference.get();
			if (drawable != null)
				return drawable;
		}
		Bitmap bitmap = MediaUtils.createEmptyBitmap(this.width, this.boundsHeight);
		drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, this.width, this.boundsHeight);

		softReference = new SoftReference(drawable);
		this.cache.put(-1, softReference);
		return drawable;
	}

	/**
	 * A cached drawable is returned at once, otherwise null. The callback fires later only if a
	 * thumbnail was produced. Call from a thread with a Looper.
	 */
	public Drawable decodeThumbnail(final Context context,
                                    final int videoId,
                                    final ImageCallback imageCallback) {
		SoftReference softReference = (SoftReference) this.cache.get(videoId);
		if (softReference != null) {
			Drawable drawable = (Drawable) softReference.get();
			if (drawable != null)
				return drawable;
		}
		// Decode in the background; the handler reports the result to the callback
		Handler handler = new DecodedHandler(this, imageCallback, videoId);
		new DecodeThread(this, context, videoId, handler).start();
		return null;
	}

	/**
	 * Lets callers seed the cache. Later decodeThumbnail calls for this id return it while the
	 * reference holds.
	 */
	public void putCache(final int videoId, final Drawable drawable) {
		this.cache.put(videoId, new SoftReference(drawable));
	}

	/**
	 * Called on the handler's thread with a non-null thumbnail and its video id.
	 */
	public interface ImageCallback {
		void imageDecoded(Drawable drawable, int videoId);
	}

	/**
	 * Caches the decoded thumbnail and delivers it to the callback on the Looper thread of the
	 * decodeThumbnail caller.
	 */
	static class DecodedHandler extends Handler {
		final MediaThumbnailImageLoader loader;
		final ImageCallback callback;
		final int videoId;

		DecodedHandler(MediaThumbnailImageLoader loader, ImageCallback callback, int videoId) {
			this.loader = loader;
			this.callback = callback;
			this.videoId = videoId;
		}

		@Override
		public void handleMessage(Message message) {
			// message.obj is never null, because the thread posts only non-null drawables.
			// The cache is written here, on the thread that reads it in decodeThumbnail.
			this.loader.cache.put(this.videoId, new SoftReference((Drawable) message.obj));
			this.callback.imageDecoded((Drawable) message.obj, this.videoId);
		}
	}

	/**
	 * Thumbnail thread. It posts a non-null result to the handler, which caches it.
	 */
	static class DecodeThread extends Thread {
		final MediaThumbnailImageLoader loader;
		final Context context;
		final int videoId;
		final Handler handler;

		DecodeThread(MediaThumbnailImageLoader loader, Context context, int videoId, Handler handler) {
			this.loader = loader;
			this.context = context;
			this.videoId = videoId;
			this.handler = handler;
		}

		@Override
		public void run() {
			// Any exception escapes run(), and no message is sent.
			Drawable drawable = this.loader.loadVideoThumbnail(this.context, this.videoId);

			// A null thumbnail is not reported, so it is not cached and the callback never fires for it.
			if (drawable != null) {
				Message message = this.handler.obtainMessage(0, drawable);
				this.handler.sendMessage(message);

			}
		}
	}
}
