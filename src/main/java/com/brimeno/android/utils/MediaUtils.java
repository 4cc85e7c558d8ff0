/*
 * Static helpers for video media: they query and delete rows in the MediaStore external video
 * table, keeping each file on disk and its row in step, fetch thumbnails, and build or reshape
 * bitmaps. scanVideos turns cursor rows into MediaInfo items whose ids and data paths can then be
 * passed to deleteVideos, getVideoFile and getVideoThumbnail. The bitmap helpers each draw on a
 * fresh ARGB_8888 bitmap and share no state.
 */
package com.brimeno.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.util.Log;

import com.brimeno.android.vo.MediaInfo;

import java.io.File;
import java.util.ArrayList;

public class MediaUtils {
	private MediaUtils() {
	}

	/**
	 * Fills the whole bitmap with black at alpha 128, so the result is half transparent.
	 */
	public static Bitmap createEmptyBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(128, 0, 0, 0);
		return bitmap;
	}

	public static Bitmap createEmptyCornerBitmap(int width, int height, int radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;

		paint.setAntiAlias(true);
		// The canvas starts fully transparent, then an opaque dark gray rounded rectangle covering
		// the full size is drawn, so only the corners outside the radius stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		return output;
	}

	/**
	 * An item counts as deleted when its file is already absent or was removed. Only then is its
	 * MediaStore row deleted by id, so a file that cannot be removed keeps its row. The count does
	 * not depend on how many rows cr.delete removed. A null context returns 0.
	 */
	public static int deleteVideos(Context ctx, MediaInfo... items) {
		int nDeleted = 0;
		if (ctx != null) {
			ContentResolver cr = ctx.getContentResolver();
			for (MediaInfo item : items) {
				File file = new File(item.getDataPath());
				if (!file.exists() || file.delete()) {
					cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", new String[] { item.getId() + "" });
					nDeleted++;
				}
			}
		}
		return nDeleted;
	}

	/**
	 * Works like the MediaInfo overload but matches rows by their data path instead of by id.
	 */
	public static int deleteVideos(Context ctx, String... miPaths) {
		int nDeleted = 0;
		if (ctx != null) {
			ContentResolver cr = ctx.getContentResolver();
			for (String item : miPaths) {
				File file = new File(item);
				if (!file.exists() || file.delete()) {
					cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ?", new String[] { item });
					nDeleted++;
				}
			}
		}
		return nDeleted;
	}

	/**
	 * Returns null when the query gives no cursor or no row, and also when reading the row throws.
	 * The cursor is closed on every path.
	 */
	public static File getVideoFile(Context ctx, String vid) {
		File file = null;
		ContentResolver cr = ctx.getContentResolver();
		String COLUMNS[] = new String[] { MediaStore.Video.Media.DATA };
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, COLUMNS, MediaStore.Video.Media._ID + " = ?",
				new String[] { vid }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					file = new File(cursor.getString(0));
				}
			} catch (Exception e) {} finally {
				cursor.close();
			}
		}
		return file;
	}

	public static Bitmap getVideoThumbnail(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Asks for the MINI_KIND thumbnail with default decode options.
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND,
				opt);
	}

	/**
	 * Crops the bitmap around its center to the target aspect ratio, then scales it to dstWidth.
	 * Ratios are height*100/width in integer percent, so 4:3 landscape is 75 and 16:9 is 56. A
	 * null bitmap returns null.
	 */
	public static Bitmap normalizeBitmap(Bitmap bitmap, int dstWidth, int dstRatio) {
		Bitmap bmpScaled = null;
		if (bitmap != null) {
			int srcHeight = bitmap.getHeight();
			int srcWidth = bitmap.getWidth();
			int srcRatio = srcHeight * 100 / srcWidth;
			int offset, cropWidth, cropHeight;

			// crop the original
			if (srcRatio < dstRatio) {
				// Source is wider than the target, so full height is kept and width is cut.
				// Example: 1920x1080 with dstRatio 75 gives srcRatio 56, cropWidth 1080*100/75 =
				// 1440 and offset (1920-1440)/2 = 240.
				cropWidth = srcHeight * 100 / dstRatio;
				cropHeight = srcHeight;
				offset = (bitmap.getWidth() - cropWidth) / 2;
				if (cropWidth > 0 && cropHeight > 0) {
					bmpScaled = Bitmap.createBitmap(bitmap, offset, 0, cropWidth, cropHeight, null, false);
				} else {
					bmpScaled = bitmap;
				}
			} else if (srcRatio > dstRatio) {
				cropWidth = srcWidth;
				// Source is taller than the target, so full width is kept and height is cut:
				// 1000x1000 at 75 gives cropHeight 750 and offset 125.
				cropHeight = srcWidth * dstRatio / 100;
				offset = (bitmap.getHeight() - cropHeight) / 2;
				if (cropWidth > 0 && cropHeight > 0) {
					bmpScaled = Bitmap.createBitmap(bitmap, 0, offset, cropWidth, cropHeight, null, false);
				} else {
					bmpScaled = bitmap;
				}
			} else {
				cropWidth = srcWidth;
				cropHeight = srcHeight;
				bmpScaled = bitmap;
			}

			// scale the cropped bitmap
			int dstHeight = dstWidth * dstRatio / 100;
			// Scaling runs only when both sides differ from the crop. With dstWidth 320 and ratio
			// 75, dstHeight is 240 and the 1440x1080 crop is scaled by 320/1440 and 240/1080 to
			// 320x240.
			if (dstWidth != cropWidth && dstHeight != cropHeight) {
				Matrix matrix = new Matrix();
				matrix.postScale((float) dstWidth / cropWidth, (float) dstHeight / cropHeight);
				if (cropWidth > 0 && cropHeight > 0) {
					bmpScaled = Bitmap.createBitmap(bmpScaled, 0, 0, cropWidth, cropHeight, matrix, true);
				}
			}
		}
		return bmpScaled;
	}

	/**
	 * Returns MediaInfo items for every indexed video whose data path lies under path, newest
	 * first.
	 */
	public static ArrayList scanVideos(Activity activity, String path) {
		ArrayList<MediaInfo> arr = new ArrayList<MediaInfo>();
		ContentResolver cr = activity.getContentResolver();
		String colums[] = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_TAKEN };
		// The LIKE pattern path/% matches files at any depth below path.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, colums, MediaStore.MediaColumns.DATA + " like ?",
				new String[] { path + "/%" }, MediaStore.Video.Media.DATE_TAKEN + " desc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					MediaInfo item = new MediaInfo();
					item.setId(cursor.getInt(0));
					// The content URL is built from the row id.
					item.setContentUrl("content://media/external/video/media/" + item.getId());
					item.setDataPath(cursor.getString(1));
					item.setMimeType(cursor.getString(2));
					String title = cursor.getString(3);
					String extension = ".mp4";
					// The title gets the extension from the last dot in the data path, or .mp4
					// when the path has no dot.
					int index = item.getDataPath().lastIndexOf(".");
					if (index >= 0) {
						extension = item.getDataPath().substring(index);
					}
					item.setTitle(title + extension);
					String res = cursor.getString(4);
					item.setResolution(res == null ? "" : res);
					// Duration is stored in milliseconds and becomes whole seconds by integer
					// division, so 90500 gives 90.
					item.setDuration(cursor.getInt(5) / 1000);
					item.setTime(cursor.getLong(6));

					arr.add(item);
				}
			} catch (Exception e) {
				// An error ends the loop; items read before it remain in the returned list.
				Log.e("mediascan", e.toString());
			} finally {
				cursor.close();
			}
		}
		return arr;
	}

	/**
	 * Draws an opaque rounded rectangle as a mask first; SRC_IN then keeps the source pixels only
	 * where the mask is opaque, so the corners come out transparent. Drawing the bitmap before the
	 * mask would leave the corners filled.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		Bitmap roundCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundCornerBitmap);
		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		final float roundPx = radius;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return roundCornerBitmap;
	}
}
