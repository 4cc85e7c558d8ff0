/*
 * Finds storage volumes and their mount state through StorageManager methods reached by
 * reflection, falling back to the primary external storage when those calls fail. getExtPaths and
 * getVolumeState both go through queryVolumeState, while getAvailableStorage reads free space for
 * any path with StatFs.
 */
package com.brimeno.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class StorageUtils {
	private StorageUtils() {
	}

    @SuppressLint("InlinedApi")
    private static final String queryVolumeState(StorageManager mgr, String path) {
        String state;
		try {
			Method    m = mgr.getClass().getMethod("getVolumeState", String.class);
			state = (String)m.invoke(mgr, path);
		} catch (Exception e) {
			state = Environment.getExternalStorageState();
		}
        return state;
    }

    /**
     * Free bytes are the blocks available to apps (reserved ones left out) times block size,
     * computed in long. Example: 1000 blocks of 4096 bytes gives 4096000. Returns 0 when StatFs
     * rejects the path.
     */
    public static long getAvailableStorage(String storagePath) {
        try {
            StatFs stat = new StatFs(storagePath);
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * stat.getBlockSize();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

	@SuppressLint("InlinedApi")
	public static final String[] getExtPaths(Context ctx) {
		StorageManager mgr = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
		String[] volumes;
		try {
			Method m = mgr.getClass().getMethod("getVolumePaths");
			volumes = (String[])m.invoke(mgr);
		} catch (Exception e) {
			volumes = new String[0];
		}
		ArrayList<String> items = new ArrayList<String>();
		for (String path : volumes) {
			String state = queryVolumeState(mgr, path);
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				items.add(path);
			}
		}
		if (items.size() < 1) {
			items.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return items.toArray(new String[0]);
	}

	@SuppressLint("InlinedApi")
	public static final String getVolumeState(Context ctx, String path) {
		if (TextUtils.isEmpty(path)) {
			return Environment.MEDIA_UNKNOWN;
		}
		String[] pcs = path.split("[/]");
		int count = pcs.length <= 3 ? pcs.length : 3;
		StringBuilder mi = new StringBuilder("/");
		for (int i = 0; i < count; ++i) {
			// Adds a separator only when the builder does not already end in one, so the leading
			// empty piece does not double the slash.
			if (mi.charAt(mi.length() - 1) != '/')
				mi.append('/');
			mi.append(pcs[i]);
		}

		String mp = mi.toString();
		StorageManager mgr = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
		return queryVolumeState(mgr, mp);
	}
}
