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
	 * inserted Uri.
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
		// insert the recode into the db.
		Uri uri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Notify SD
		try {
			// A failed broadcast is ignored so the inserted Uri is still returned.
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
