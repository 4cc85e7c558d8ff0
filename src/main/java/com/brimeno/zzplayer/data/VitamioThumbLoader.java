/*
 * Produces video thumbnail drawables sized thumbWidth by boundsHeight. decodeThumbnail first
 * checks the soft-reference memory cache. On a miss it starts a thread that decodes "<id>.jpg"
 * from cacheDir, or else extracts a frame with createThumbnail, which also writes that JPEG. It
 * then caches the drawable by uri and posts it to the callback through a Handler.
 * createEmptyDrawable builds and caches the rounded placeholder used when no frame can be
 * extracted.
 */
package com.brimeno.zzplayer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.MediaUtils;

import io.vov.vitamio.ThumbnailUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VitamioThumbLoader {

	final int thumbWidth;

	private final int heightPercent;

	final String cacheDir;

	final int boundsHeight;

	public static interface ImageCallback {
		public void imageDecoded(final Drawable imageDrawable,
				final String imageUrl);
	}

	/**
	 * Keyed by uri, with soft references. The key "" holds the shared placeholder drawable.
	 * Synchronized: the loading threads write it while the UI thread reads it.
	 */
	Map drawableCache;

	public VitamioThumbLoader(final int thumbWidth, final int heightPercent,
			final String cacheDir) {
		this.thumbWidth = thumbWidth;
		this.heightPercent = heightPercent;
		this.cacheDir = cacheDir;
		// The height is an integer percentage of the width: 200 wide at 75 gives 150, and 101 at
		// 50 truncates to 50.
		this.boundsHeight = this.thumbWidth * this.heightPercent / 100;
		this.drawableCache = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Returns null when context is null and the placeholder when no frame can be extracted.
	 * Otherwise the frame is cropped and scaled to thumbWidth x boundsHeight, given corners of
	 * radius 4 and saved as JPEG quality 85 at path. An IOException from close() propagates.
	 */
	final Drawable createThumbnail(final Context context, final String uri,
			final String path) throws IOException {
		Drawable drawable = null;
		if (context != null) {
			final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
					context, uri, ThumbnailUtils.MICRO_KIND);
			if (bitmap == null) {
				drawable = createEmptyDrawable(context);
			} else {
				final Bitmap normalized = MediaUtils.normalizeBitmap(
						bitmap, thumbWidth, heightPercent);
				final Bitmap roundCorner = MediaUtils.toRoundCorner(
						normalized, 4);
				FileOutputStream fos = null;
				File file = new File(path);
				// The result of mkdirs is ignored, and the second exists check decides whether to
				// write. Without a directory the drawable is still returned but no file is kept,
				// so a later cache miss extracts the frame again.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (file.getParentFile().exists()) {
					try {
						fos = new FileOutputStream(path);
						roundCorner.compress(
								Bitmap.CompressFormat.JPEG, 85 , fos);
					} catch (final FileNotFoundException e) {
						// ignore
					} finally {
						if (fos!=null) {
							fos.close();
						}
					}
				}
				drawable = new BitmapDrawable(context.getResources(),
						roundCorner);
				drawable.setBounds(0, 0, thumbWidth, boundsHeight);
			}
		}
		return drawable;
	}

	/**
	 * Reuses the cached placeholder while its soft reference survives. Otherwise it builds a new
	 * empty bitmap of thumbWidth by boundsHeight with corner radius 4 and replaces the entry.
	 */
	public Drawable createEmptyDrawable(final Context context) {
		Drawable drawable = null;
		SoftReference reference = (SoftReference) drawableCache.get("");
		if (reference != null) {
			drawable = (Drawable) reference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		final Bitmap corner = MediaUtils.createEmptyCornerBitmap(
				thumbWidth, boundsHeight, 4);
		drawable = new BitmapDrawable(context.getResources(), corner);
		drawable.setBounds(0, 0, thumbWidth, boundsHeight);
		reference = new SoftReference(drawable);
		drawableCache.put("", reference);
		return drawable;
	}

	/**
	 * Returns the cached drawable at once, or null while loading. id names the disk file, and uri
	 * keys the memory cache and is passed back to the callback.
	 */
	public Drawable decodeThumbnail(final Context context, final String id,
			final String uri, final ImageCallback callback) {
		Drawable drawable = null;
		SoftReference reference = (SoftReference) drawableCache.get(uri);
		if (reference != null) {
			drawable = (Drawable) reference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Bound to the calling thread's Looper, so imageDecoded runs on that thread, which must
		// have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				callback.imageDecoded((Drawable) msg.obj, uri);
			}
		};
		new Thread() {
			@Override
			public void run() {
				final String path = FileUtils.combinePath(cacheDir, id + ".jpg");
				File file = new File(path);
				Drawable drawable = null;
				// A file that fails to decode is deleted, so createThumbnail rewrites it at the
				// same path.
				if (file.exists()) {
					final Bitmap bitmap = BitmapFactory.decodeFile(path);
					if (bitmap == null) {
						file.delete();
					} else {
						drawable = new BitmapDrawable(
								context.getResources(), bitmap);
						drawable.setBounds(0, 0, thumbWidth, boundsHeight);
					}
				}
				// An IOException from closing the file leaves drawable null, so nothing is cached
				// and no callback follows.
				if (drawable == null) {
					try {
						drawable = createThumbnail(context, uri,
								path);
					} catch (final IOException e) {
						// ignore
					}
				}
				// A null result, such as from a null context, is neither cached nor delivered.
				if (drawable != null) {
					drawableCache.put(uri, new SoftReference(drawable));
					final Message msg = handler.obtainMessage(0, drawable);
					handler.sendMessage(msg);
				}
			}
		}.start();
		return null;
	}
}
