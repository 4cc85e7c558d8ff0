/*
 * Decides which entries of a folder listing the scanner descends into or records: directories that
 * are visible and not symbolic links, and readable files that FileUtils classifies as video.
 */
package com.brimeno.zzplayer.data;

import android.os.Build;

import com.brimeno.android.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

class MediaFileFilter implements FileFilter {
    final MediaScannerService service;

    MediaFileFilter(MediaScannerService mediaScannerService) {
        this.service = mediaScannerService;
    }

    public boolean accept(File file) {
        boolean accepted = false;
        if (file.isDirectory()) {
        	//必须不是隐藏文件夹，不能是/storage/emulated/legacy，不能是链接
            accepted = !file.isHidden() 
                && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || 
                        !"/storage/emulated/legacy".equals(file.getAbsolutePath()))
                && !FileUtils.isLink(file);
        } else
            accepted = file.canRead() && FileUtils.isVideo(file);//可读的视频文件
        return accepted;
    }
}
