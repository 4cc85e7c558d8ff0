package com.brimeno.zzplayer.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.StorageUtils;
import com.brimeno.zzplayer.data.MediaScannerService.MediaScannerServiceBinder;

import java.io.File;

public class MediaScannerReceiver extends BroadcastReceiver {

	public static final String ACTION_MEDIA_SCANNER_SCAN_DIRECTORY = "com.brimeno.zzplayer.ACTION_MEDIA_SCANNER_SCAN_DIRECTORY";

	public static final String ACTION_MEDIA_SCANNER_SCAN_FILE = "com.brimeno.zzplayer.ACTION_MEDIA_SCANNER_SCAN_FILE";

	private void scanFile(Context ctx, String filePath) {
		Intent intent = new Intent(ctx, MediaScannerService.class);
		intent.putExtra(MediaScannerServiceBinder.EXTRA_FILE_PATH, filePath).putExtra(
				MediaScannerServiceBinder.EXTRA_MIME_TYPE, FileUtils.getMimeType(filePath));
		ctx.startService(intent);
	}

	private void scanDirectories(Context ctx, String[] directories) {
		Intent intent = new Intent(ctx, MediaScannerService.class);
		intent.putExtra(MediaScannerServiceBinder.EXTRA_DIRECTORIES, directories);
		ctx.startService(intent);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			String[] paths = StorageUtils.getExtPaths(ctx);
			scanDirectories(ctx, paths);
		} else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			if (MediaScannerService.isScaning()) {
				// skip current scanning
				return;
			}
			String filePath = uri.getPath();
			if (!TextUtils.isEmpty(filePath)
					&& "file".equals(uri.getScheme())) {
				File file = new File(filePath);
				// Whether to scan a directory or a single file is decided by checking the
				// filesystem when the broadcast arrives.
				if (file.isDirectory()) {
					String[] dp = { filePath };
					scanDirectories(ctx, dp);
				} else {
					// scan media format by ext
					scanFile(ctx, filePath);
				}
			}
		} else if (ACTION_MEDIA_SCANNER_SCAN_DIRECTORY.equals(action)) {
			String filePath = uri.getPath();
			if (!TextUtils.isEmpty(filePath)
					&& "file".equals(uri.getScheme())) {
				String[] dp = { filePath };
				scanDirectories(ctx, dp);
			}
		} else if (ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {
			String filePath = uri.getPath();
			if (!TextUtils.isEmpty(filePath)
					&& "file".equals(uri.getScheme())) {
				scanFile(ctx, filePath);
			}
		}
	}
}
