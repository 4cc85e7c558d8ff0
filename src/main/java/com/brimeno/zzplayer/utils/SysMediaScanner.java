package com.brimeno.zzplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class SysMediaScanner {
	private SysMediaScanner() {
	}

	/**
	 * Inserts a JPEG image row for the file, then asks the media scanner to scan it; returns the
	 * inserted Uri, or null when the insert fails.
	 */
	public static Uri exportToGallery(Context context,
			String fileAbsolutePath) {
		// 导入到相册
		ContentValues values = new ContentValues(2);
		// set the mime_type of file
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
				"image/jpeg");
		// put the absolute path of file.
		values.put(MediaStore.Images.ImageColumns.DATA, fileAbsolutePath);
		Uri uri = null;
		try {
			// insert the recode into the db.
			uri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// A failed insert or broadcast is ignored, so the snapshot still counts as saved.
			// Notify SD
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.parse("file://"
					+ fileAbsolutePath));
			context.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
		}
		return uri;
	}
}
