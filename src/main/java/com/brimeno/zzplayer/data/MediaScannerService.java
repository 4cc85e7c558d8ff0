/*
 * Scans storage for video files and records them in PlayerDB. Each intent handled by
 * onStartCommand adds folder or file paths to pendingPaths, and handleIntent starts at most one
 * scan thread, which runs run() and then runScan. runScan marks the existing records invalid,
 * lists each root folder through MediaFileFilter and hands subfolders and videos to a cached
 * thread pool, whose tasks call updateMedia for each video they read. Each task removes itself
 * from runningTasks and notifies; runScan waits until that set is empty, then calls the PlayerDB
 * deleteInvalid methods, removes stale thumbnails and stops the service. Progress is sent as
 * ACTION_SCAN_CHANGED broadcasts and kept in the static scanStatus that isScaning reads.
 */
package com.brimeno.zzplayer.data;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.NumberUtils;
import com.brimeno.zzplayer.MainApplication;
import com.brimeno.zzplayer.conf.DeployConf;
import com.brimeno.zzplayer.conf.SettingsConf;

import io.vov.vitamio.MediaMetadataRetriever;
import io.vov.vitamio.Vitamio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs both as the started Service and as the Runnable of its own scan thread; scanStatus,
 * pendingPaths and runningTasks are shared by the intent thread, that scan thread and the pool
 * threads.
 */
@SuppressWarnings({ "rawtypes" })
public class MediaScannerService extends Service implements Runnable {

    /**
     * 扫描的状态
     * 取值:
     * -1 = 空闲
     * 0 = 开始扫描
     * 1 = 扫描目录
     * 2 = 目录扫描完成
     * 3 = 扫描结束
     */
    private static volatile int scanStatus = -1;//初始值
    //key : 路径, value: MIME类型，文件夹为空字符串
    private ConcurrentHashMap pendingPaths = new ConcurrentHashMap();
    private PowerManager.WakeLock wakeLock;
    // Holds every queued task until it finishes; its own monitor is what runScan waits on and what
    // tasks notify, so its emptiness marks the end of the pool work.
    Set runningTasks = Collections.synchronizedSet(new HashSet());
    private ExecutorService executor;//线程池
    
    // Overwritten by each intent that has extras and read at the start of each run, so an intent
    // that arrives mid-scan affects only the next run.
    private boolean clearThumbs;

    /**
     * 视频文件扫描任务
     */
    class VideoFileScanTask implements Runnable {
        final MediaScannerService service;
        public File file;
        public String mimeType;//MIME类型

        public VideoFileScanTask(MediaScannerService mediaScannerService,
                File file, String mimeType) {
            this.service = mediaScannerService;
            this.file = file;
            this.mimeType = mimeType;
        }

        /**
         * 开始扫描
         */
        public void run() {
            // Removal and notify happen after the record is written. The notify is made under the
            // set's lock, as Object.notify requires, and it wakes runScan to check again whether
            // the set is empty.
            service.scanVideoFile(file, mimeType);//扫描媒体文件
            service.runningTasks.remove(this);//移除当前Runnable
            synchronized (service.runningTasks) {
                service.runningTasks.notify();
            }
        }
    }

    /**
     * 读取单个视频文件的信息并写入数据库
     */
    private void scanVideoFile(File file, String mimeType) {
        // A file deleted since it was listed, or shorter than 200 bytes, gets no updateMedia call,
        // so a record marked invalid beforehand stays invalid.
        if (file.exists() && file.length() >= 200L) {//跳过过小的文件
            PlayerDB.Media media = new PlayerDB.Media();
            media.setData(file.getAbsolutePath());
            media.setMimeType(mimeType);
            // Duration, width and height start at zero so they stay zero when readMetadata cannot
            // read them; a position of -1 and an empty thumb id are the defaults for a new record.
            media.setDuration(0L);

            File folder = file.getParentFile();
            media.setFolder(folder.getAbsolutePath());
            media.setFolderName(folder.getName());
            media.setPosition(-1L);
            
            media.setTitle(file.getName());
            media.setSize(file.length());

            media.setWidth(0);
            media.setHeight(0);
            media.setThumbId("");
            
            readMetadata(media);//读数据
            PlayerDB.updateMedia(this, media);
        }
    }
    
    /**
     * 扫描线程池队列
     *
     * @param filePath
     * @param mimeType
     */
    private void queueVideoFile(String filePath, String mimeType) {
    	//修改数据库状态
        PlayerDB.makeFileInvalid(this, filePath);
    	//加入扫描线程池队列
        VideoFileScanTask task = new VideoFileScanTask(this, new File(filePath), mimeType);
        // The task is added to the set before execute, so it cannot finish and remove itself
        // before it is registered; that would leave it in the set and stall the wait in runScan
        // forever.
        runningTasks.add(task);
        executor.execute(task);
    }
    
    /**
     * FolderScanTask 文件夹扫描
     *
     */
    class FolderScanTask implements Runnable {
        final MediaScannerService service;
        public File file;
        public boolean ignoreNoMedia;

        public FolderScanTask(MediaScannerService mediaScannerService, 
                File file, boolean ignoreNoMedia) {
            this.service = mediaScannerService;
            this.file = file;
            this.ignoreNoMedia = ignoreNoMedia;
        }

        /**
         * 开始扫描
         */
        public void run() {
            // Nested folders are scanned by recursion inside this same pool thread; only their
            // video files get tasks of their own.
            scanFolder(file, ignoreNoMedia);
            // The folder task leaves the set only after scanFolder returns. By then every video
            // task it queued is already in the set, so runScan never sees the set empty while work
            // remains.
            service.runningTasks.remove(this);
            synchronized (service.runningTasks) {
                service.runningTasks.notify();
            }
        }
    }
    
    /**
     * 文件夹扫描
     */
    final void scanFolder(File folder, boolean ignoreNoMedia) {
        // A folder with a .nomedia file, unless that file is ignored, lists as empty, so it and
        // everything below it are skipped; an empty folder sends no broadcast at all.
        File files[] = listScannable(folder, ignoreNoMedia);
        if (files.length > 0) {
        	//开始扫描视频文件
            broadcastFolderScan(folder.getAbsolutePath());
            for (File file : files) {
                if (file.isDirectory()) {//递归
                    scanFolder(file, ignoreNoMedia);
                } else {
                    VideoFileScanTask task = 
                            new VideoFileScanTask(this, file, FileUtils.getMimeType(file.getAbsolutePath()));
                    runningTasks.add(task);
                    executor.execute(task);
                }
            }

            broadcastDirectoryDone(folder.getAbsolutePath());
        }
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {//存在跳转参数
        	//获取清除缩略图的标志
            clearThumbs = extras.getBoolean(
                    MediaScannerServiceBinder.EXTRA_CLEAR_THUMB, false);
            
            // Directories take precedence: when both keys are present, the single file path is
            // ignored.
            if (extras.containsKey(
                    MediaScannerServiceBinder.EXTRA_DIRECTORIES)) {
            	//遍历文件夹，扫描文件信息
                String[] dirs = extras.getStringArray(
                        MediaScannerServiceBinder.EXTRA_DIRECTORIES);
                if (dirs != null) {
                    for (String dir : dirs) {
                        if (!TextUtils.isEmpty(dir)) {
                            // An empty string value marks a folder; runScan tells folders and
                            // files apart by it.
                            pendingPaths.put(dir, "");
                        }
                    }
                }
            } else if (extras.containsKey(
                    MediaScannerServiceBinder.EXTRA_FILE_PATH)) {//获取文件路径
                String path = extras.getString(
                        MediaScannerServiceBinder.EXTRA_FILE_PATH);
                String mimeType = extras.getString(
                        MediaScannerServiceBinder.EXTRA_MIME_TYPE);
                // Both must be non-empty, since an empty MIME type would make runScan treat the
                // file as a folder.
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType)) {
                    pendingPaths.put(path, mimeType);
                }
            }
        }

        //扫描文件夹
        // Checked and set under the lock runScan ends in: a second intent starts no second thread,
        // and a path that comes while a scan ends is picked up by it.
        synchronized (this) {
            // An intent with no extras still reaches this point and starts a scan of whatever is
            // pending, which may be nothing.
            if (!isScaning()) {
                scanStatus = 0;
                new Thread(this).start();
            }
        }
    }

    /**
     * scanRootFolder 扫描
     *
     * @param folder
     */
    private void scanRootFolder(String folder) {
    	//检查是否忽略 .nomedia
        boolean ignoreNoMedia = new SettingsConf(
                getApplicationContext()).isIgnoreNoMedia();

        //判断File参数是否有效
        File folderFile = new File(folder);
        // A missing path or a plain file returns before any broadcast or database change.
        if (!folderFile.isDirectory() || !folderFile.exists())
            return;

        //修改数据库状态
        PlayerDB.makeFolderInvalid(this, folder);
        
		File files[] = listScannable(folderFile, ignoreNoMedia);
        if (files.length > 0) {
        	//发送广播，开始扫描目录
            broadcastFolderScan(folderFile.getAbsolutePath());
            
            //扫描
            for (File file : files) {
                // Unlike scanFolder, this gives each direct subfolder its own pool task, so
                // top-level subtrees are scanned in parallel.
                if (file.isDirectory()) {
                    FolderScanTask task = 
                            new FolderScanTask(this, file, ignoreNoMedia);
                    runningTasks.add(task);
                    executor.execute(task);//线程池扫描
                } else {
                    VideoFileScanTask task = 
                        new VideoFileScanTask(this, file, FileUtils.getMimeType(file.getAbsolutePath()));
                    runningTasks.add(task);
                    executor.execute(task);
                }
            }
        }
        // This broadcast is sent even when nothing scannable was listed, unlike in scanFolder.
        broadcastDirectoryDone(folderFile.getAbsolutePath());
    }
    
    /**
     * runScan 扫描视频
     */
    private void runScan() {
        // Returns before any broadcast, setting scanStatus back to idle and not stopping the service.
        if (!Vitamio.isInitialized(this, -1)) {
            scanStatus = -1;
            return;//Vitamio 未初始化
        }
        
        //开始扫描
        broadcastScanStart();
        
        // Roots taken in this run are remembered so their invalid records can be cleaned up once
        // every task has finished.
        ArrayList folders = new ArrayList(pendingPaths.size());
        ArrayList files = new ArrayList(pendingPaths.size());
        // A new cached pool is made per run: each task takes an idle thread or a new one, so the
        // number of concurrent scans has no fixed limit.
        executor = Executors.newCachedThreadPool();

        //key : 路径
        //value: MIME类型
        //value为空字符串是文件夹，否则是文件
        while (pendingPaths.size() > 0) {
            Iterator iterator = pendingPaths.keySet().iterator();
            String path;
            if (iterator.hasNext()) {
                path = (String) iterator.next();
            } else {
                path = "";
            }

            // If the map emptied after the size check, the empty key matches no entry, so remove
            // returns null and nothing is queued. Removing before scanning lets handleIntent add
            // the same path again during this run, and it is then scanned once more.
            String type = (String) pendingPaths.remove(path);
            if (type != null) {
                if ("".equals(type)) {
                    folders.add(path);//扫描文件夹
                    // This lists the root on the scan thread and only queues pool work, so the
                    // loop moves on while the pool scans.
                    scanRootFolder(path);
                } else {
                    files.add(path);//扫描文件
                    queueVideoFile(path, type);
                }
            }
        }

        // Waits for all tasks, including those FolderScanTasks queue later; interrupts are ignored
        // and the wait resumes. The set is checked again under its lock, so the last task's
        // notify can't come between the check and the wait.
        while (!runningTasks.isEmpty()) {
            synchronized (runningTasks) {
                try {
                    if (!runningTasks.isEmpty())
                        runningTasks.wait();
                } catch (InterruptedException ex) {}
            }
        }

        // 删除文件夹中仍标记为无效的记录
        for (Iterator iterator = folders.iterator(); iterator.hasNext();) {
            // This runs only after the wait, so every updateMedia call for the folder has already
            // been made.
            String path = (String) iterator.next();
            PlayerDB.deleteInvalidInFolder(this, path);
        }

        //删除无效文件记录及其缩略图，文件夹为空时一并删除
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            String path = (String) iterator.next();
            // A non-null result is the deleted record, and its thumb id names the thumbnail; for
            // example, id abc gives abc.jpg inside THUMBDATA_FOLDER on external storage.
            PlayerDB.Media media = PlayerDB.deleteInvalidFile(this, path);
            if (media != null) {
                String thumbPath = FileUtils.combinePath(
                        Environment.getExternalStorageDirectory().getAbsolutePath(),
                        DeployConf.THUMBDATA_FOLDER,
                        media.getThumbId() + ".jpg");
                File f = new File(thumbPath);
                try {
                    if (f.exists())
                        f.delete();
                    File file = new File(path);
                    // list is null when the parent folder no longer exists. An empty or missing
                    // parent is then deleted; File.delete leaves a folder that still has entries
                    // in place.
                    String list[] = file.getParentFile().list();
                    if (list == null || list.length < 1)
                        file.getParentFile().delete();
                } catch (Exception ex) {}
            }
        }

        //第一次启动，创建字幕与缓存文件夹
        PlayerPreference preferences = new PlayerPreference(this);
        // The flag defaults to true, so this block runs on the first scan ever and is then
        // switched off.
        if (preferences.getBoolean(MainApplication.PREF_KEY_FIRST, true)) {
            preferences.putBooleanAndCommit(MainApplication.PREF_KEY_FIRST, false);
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String baseDir = 
                    Environment.getExternalStorageDirectory().getAbsolutePath();//配置文件夹路径
                //创建字幕文件夹
                File subtitledirs = new File(FileUtils.combinePath(baseDir, DeployConf.SUBTITLES_FOLDER));
                if (!subtitledirs.exists())
                    try {
                        subtitledirs.mkdirs();
                    } catch (Exception ex) {}
                //创建缓存文件夹
                File cachedirs = new File(FileUtils.combinePath(baseDir, DeployConf.CACHE_FOLDER));
                if (!cachedirs.exists())
                    try {
                        cachedirs.mkdirs();
                    } catch (Exception ex) {}
            }
        }
        // This takes the same lock as handleIntent: either a path added there is seen here and a
        // new thread is started, or handleIntent sees the idle status set below and starts a
        // thread itself.
        synchronized (this) {
            // Paths that came after the pending loop get a new run, still scanning.
            if (!pendingPaths.isEmpty()) {
                // The new thread leaves scanStatus non-idle and reruns run, with a fresh wake lock
                // hold and a new pool; the return skips stopSelf, so the service stays alive.
                new Thread(this).start();
                return;
            }
            broadcastScanEnd();
            scanStatus = -1;
        }
        stopSelf();
    }

    /**
     * listScannable 列出文件夹中可扫描的子文件夹和视频文件
     *
     * @param file
     * @param ignoreNoMedia
     */
    protected File[] listScannable(File file, boolean ignoreNoMedia) {
        File files[] = null;
        String noMediaFilePath = FileUtils.combinePath(file.getAbsolutePath(), ".nomedia");

        // With ignoreNoMedia true the .nomedia marker is not checked; otherwise its presence
        // yields an empty array.
        if (!ignoreNoMedia && new File(noMediaFilePath).exists())
            files = new File[0];
        else {
            files = file.listFiles(new MediaFileFilter(this));
            // listFiles returns null when the path is not a directory or cannot be read; callers
            // rely on always getting an array back.
            if (files == null)
                files = new File[0];//不存在文件
        }
        return files;
    }
    
    /**
     * 读取视频文件信息
     * 
     * @param media 视频对象
     */
    protected void readMetadata(PlayerDB.Media media) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever(this);
        try {
        	//设置数据源，这样就可完成retriever的初始化工作
            mmr.setDataSource(media.getData());
            
            // The keys are passed as plain strings, and 0 is given as the parse fallback for a
            // missing value.
            String value = mmr.extractMetadata("duration");//video duration
            media.setDuration(NumberUtils.parseLong(value, 0L));
            
            value = mmr.extractMetadata("width");//视频宽
            media.setWidth(NumberUtils.parseInt(value, 0));
            value = mmr.extractMetadata("height");//视频高
            media.setHeight(NumberUtils.parseInt(value, 0));
        } catch (Exception ex) {
            // Any failure, including an unreadable source, is only logged; fields not yet read
            // keep the values scanVideoFile set.
            Log.e("MediaScannerService", ex.toString());
        } finally {//释放资源
            mmr.release();
        }
    }

    // The binder is created once here, so onBind hands every client the same instance.
    public MediaScannerService() {
        clearThumbs = false;
        binder = new MediaScannerServiceBinder(this);
    }

    protected void broadcastScanStart() {
        // Each broadcast also stores its status in scanStatus, so isScaning agrees with listeners.
        // Pool threads call broadcastFolderScan and broadcastDirectoryDone concurrently, so during
        // a scan the value moves between 1 and 2.
        scanStatus = 0;//取值0
        Intent i = new Intent("com.brimeno.android.ACTION_SCAN_CHANGED");
        i.putExtra(MediaScannerServiceBinder.EXTRA_SCAN_STATUS, 0);//0：开始扫描
        sendBroadcast(i);
    }

    protected void broadcastFolderScan(String dir) {
        scanStatus = 1;//取值1
        Intent i = new Intent("com.brimeno.android.ACTION_SCAN_CHANGED");
        i.putExtra(MediaScannerServiceBinder.EXTRA_SCAN_STATUS, 1);//1：扫描目录
        i.putExtra(MediaScannerServiceBinder.EXTRA_DIRECTORY, dir);//扫描路径
        sendBroadcast(i);
    }

    protected void broadcastDirectoryDone(String dir) {
        scanStatus = 2;//2：更新目录
        Intent i = new Intent("com.brimeno.android.ACTION_SCAN_CHANGED");
        i.putExtra(MediaScannerServiceBinder.EXTRA_SCAN_STATUS, 2);//2：更新目录
        i.putExtra(MediaScannerServiceBinder.EXTRA_DIRECTORY, dir);//扫描路径
        sendBroadcast(i);
    }

    protected void broadcastScanEnd() {
        // Status 3 counts as not scanning in isScaning; runScan overwrites it with -1 right
        // afterwards.
        scanStatus = 3;//3：扫描结束
        Intent i = new Intent("com.brimeno.android.ACTION_SCAN_CHANGED");
        i.putExtra(MediaScannerServiceBinder.EXTRA_SCAN_STATUS, 3);//3：扫描结束
        sendBroadcast(i);
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        // The CPU keeps running while the screen is off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MediaScannnerService");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent; then nothing is queued and no scan
        // starts.
        if (intent != null)
            handleIntent(intent); //扫描文件设置
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 扫描视频信息
     * 
     */
    public void run() {
        // The lock is held for the whole run, including thumbnail deletion, and is released in
        // finally even if runScan throws.
        wakeLock.acquire();//防止扫描时CPU休眠
        try {
            // This empties the whole thumbnail folder before scanning, not only the thumbnails of
            // removed records.
            if (clearThumbs) { // 删除缩略图
                String thumbPath = FileUtils.combinePath(
                        Environment.getExternalStorageDirectory().getAbsolutePath(),
                        DeployConf.THUMBDATA_FOLDER);
                FileUtils.deleteAllFiles(new File(thumbPath));
            }
            //扫描视频信息
            runScan();
        } finally {
            wakeLock.release();
        }
    }

    public static boolean isScaning() {
        // The method is static so callers can ask without binding; statuses 0, 1 and 2 count as
        // scanning.
        return scanStatus != -1 && scanStatus != 3;//空闲或扫描结束时不在扫描
    }

    // Its keys name the intent extras read by handleIntent and those written into the
    // ACTION_SCAN_CHANGED broadcasts; getService gives a bound client the running instance.
    public class MediaScannerServiceBinder extends Binder {

        public static final String EXTRA_DIRECTORIES = "com.brimeno.android.EXTRA_DIRECTORIES";
        public static final String EXTRA_SCAN_STATUS = "com.brimeno.android.EXTRA_SCAN_STATUS";
        public static final String EXTRA_DIRECTORY = "com.brimeno.android.EXTRA_DIRECTORY";
        public static final String EXTRA_CLEAR_THUMB = "com.brimeno.android.EXTRA_CLEAR_THUMB";
        public static final String EXTRA_FILE_PATH = "com.brimeno.android.EXTRA_FILE_PATH";
        public static final String EXTRA_MIME_TYPE = "com.brimeno.android.EXTRA_MIME_TYPE";

        public MediaScannerServiceBinder(MediaScannerService mediaScannerService) {
            this.service = mediaScannerService;
        }

        public MediaScannerService getService() {
            return service;
        }

        final MediaScannerService service;
    }

    private MediaScannerServiceBinder binder;

}
