package com.brimeno.android.connect;

import android.os.Environment;
import android.os.Message;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.portal.client.model.vo.AppVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class AppUpgradeChecker$DownloadApkTask extends CompatAsyncTask<AppVersion, Integer, File> {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$DownloadApkTask(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    protected File doInBackground(AppVersion ... params) {
        File file = null;
        AppVersion appVersion = params[0];
        try {
            file = downloadApk(appVersion.getDownloadUrl());
        }
        catch (Exception e) {
            // 3: 下载出错
            owner.handler.sendEmptyMessage(3);
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        if(file != null) { 
            if(isCancelled()) {
                file.delete();
                return;
            }
            // 5: 下载完成
            Message msg = owner.handler.obtainMessage(
            		5,file);
            owner.handler.sendMessage(msg);
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... values) {
        // 4: 下载进度
        Message msg = owner.handler.obtainMessage(
        		4,values[0],0);
        owner.handler.sendMessage(msg);
    }

    private File downloadApk(String urlValue) throws IOException {
        File file = null;
        
        String storageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(storageState)) { //存储不可用
            owner.handler.sendEmptyMessage(
            		2);
            return file;
        }
        // The app's own folder, not the shared Downloads one, which other apps can write to
        File downloadDir = owner.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        URL url = new URL(urlValue);
        URLConnection urlCon = url.openConnection();
        HttpURLConnection con = (HttpURLConnection) urlCon;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            con.connect();
            final int contentLen = con.getContentLength();
            int total = 0;
            is = con.getInputStream(); 
            file = new File(FileUtils.combinePath(
            		downloadDir.getAbsolutePath(),"brimeno_upgrade.apk"));
            
            if(file.exists()) file.delete();
            fos = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len = 0;
            do {
                len = is.read(buf,0,buf.length);
                total += len;
                // no length (chunked) or zero: progress waits for the end
                int percent = contentLen > 0 ? (int) (total*100L/contentLen) : 0;
                publishProgress(Integer.valueOf(percent));
                if(len < 1) break; 
                fos.write(buf, 0, len);
            }while(! isCancelled());
            if(! isCancelled()) publishProgress(Integer.valueOf(100));
        }
        finally {
            if(is != null) {
                is.close();
            }
            if(fos != null) {
                fos.close();
            }
            if(con != null) {
                con.disconnect();
            }
        }
        return file;
    }
}
