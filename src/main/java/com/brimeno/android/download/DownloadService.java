/*
 * Runs downloads in the background: it drives a DownloadEngine from command intents and reports
 * back through notifications, broadcasts and the task database. onStartCommand dispatches on the
 * integer "type" extra, and most commands first call restoreTasks to start the engine and reload
 * saved tasks if it is not running. The engine reports through taskListener, which saves tasks
 * with DownloadEngineDB, mirrors them into DownloadHelper under an integer tag, and posts messages
 * to handler, which builds, updates and cancels notifications keyed by that tag. Notification
 * buttons and connectivity or storage changes return through two receivers that live from onCreate
 * to onDestroy, and the service stops itself when a deletion or completion leaves the engine with
 * no tasks.
 */
package com.brimeno.android.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.brimeno.android.DownloadActivity;
import com.brimeno.android.R;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.android.data.DownloadEngineDB;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class DownloadService extends Service {

    /**
     * Acquired in restoreTasks and released in onDestroy, so Wi-Fi stays up while the engine
     * manages tasks.
     */
    private WifiManager.WifiLock wifiLock;

    private MediaScannerConnection mediaScanner;

    DownloadEngine engine;

    /**
     * Notifications keyed by task tag: MESSAGE_START fills this, MESSAGE_UPDATE edits the stored
     * object in place, and MESSAGE_CANCEL removes it, all on the handler's thread.
     */
    SparseArray<Notification> notifications;

    NotificationManager notificationManager;

    private SharedPreferences prefs;

    /**
     * Source of task tags. Each task draws one value the first time it is published: the first
     * queued task gets 0, the next 1, and so on. The tag serves as the notification id, the
     * PendingIntent request code and the DownloadHelper key.
     */
    private int nextTag = 0;

    /**
     * Set only by the type 7 command; onDestroy writes the engine's settings back to prefs only
     * when this is true.
     */
    private boolean settingsChanged = false;

    /**
     * Becomes true only once the scanner connection callback fires, and updateComplete scans
     * finished files only while it is true.
     */
    boolean scannerReady = false;

    /** Handles the delete and pause buttons of the download notification. */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the task id in the "id" extra, which MESSAGE_START puts into the
            // button PendingIntents. A delete then returns through taskListener.deletedDownload,
            // which cleans up.
            if ("com.brimeno.android.download.ACTION_DELETE_CLICKED"
                    .equals(intent.getAction())) {
                String id = intent.getStringExtra("id");
                engine.delete(id);
            } else if ("com.brimeno.android.download.ACTION_PAUSE_CLICKED"
                    .equals(intent.getAction())) {
                String id = intent.getStringExtra("id");
                engine.toggleTask(id);
            }
        }
    };

    /**
     * For each of the three actions it restarts the engine with the saved tasks when it is not
     * running, so a change that arrives after the engine stopped reloads the database before the
     * new state is recorded.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (!engine.isRunning()) {
                    restoreTasks();
                }
                // Recomputes availability with the engine's current mobile and roaming allowances.
                updateNetworkState();
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                if (!engine.isRunning()) {
                    restoreTasks();
                }
                // DownloadHelper keeps the storage flag; DOWNLOAD_STORAGE_OK below clears it
                // again.
                DownloadHelper.setStorageLow(true);
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
                if (!engine.isRunning()) {
                    restoreTasks();
                }
                DownloadHelper.setStorageLow(false);
            }

        }
    };

    /**
     * Receives the task events from the engine and forwards them to the
     * database, the notifications and the broadcasts.
     */
    private final DownloadTaskListener taskListener = new DownloadTaskListener() {
        @Override
        public void preDownload(DownloadTask task) {

            // The pre-download, resumed, paused and error callbacks all persist the task and
            // broadcast its status through saveAndNotify.
            saveAndNotify(task);
        }

        @Override
        public void queuedTask(DownloadTask task) {
            // Assigns the tag and posts the notification before the engine announces the change,
            // so listeners find a DownloadHelper entry for the task.
            publishTask(task);
            engine.sendTaskChanged();
        }

        @Override
        public void resumedDownload(DownloadTask task) {

            saveAndNotify(task);
        }

        @Override
        public void deletedDownload(DownloadTask task) {
            // Cleanup order: the partial temp file, then the database row, then the DownloadHelper
            // entry and notification, then the deletion broadcast, and last the idle check.
            if (task.getTempFile().exists()) {
                task.getTempFile().delete();
            }
            String taskId = task.getId();
            DownloadEngineDB.deleteTask(DownloadService.this, taskId);

            // The tag is null when the task was never published, and then there is no helper entry
            // or notification to remove.
            Integer tag = (Integer) (task.tag);

            if (tag != null) {
                DownloadHelper.deleteDownloadMessage(tag);

                Message message = handler.obtainMessage(MESSAGE_CANCEL, tag.intValue(), 0);
                handler.sendMessage(message);
            }

            Intent intent = new Intent("com.brimeno.android.download.ACTION_TASK_DELETED");
            intent.putExtra("id", task.getId());
            sendBroadcast(intent);

            stopIfIdle();
        }

        @Override
        public void pausedDownload(DownloadTask task) {

            saveAndNotify(task);
        }

        @Override
        public void errorDownload(DownloadTask task, Throwable error) {

            saveAndNotify(task);
        }

        @Override
        public void finishDownload(DownloadTask task) {
            // Completion goes through updateComplete, which also drops the task from the engine.
            updateComplete(task);
        }

        @Override
        public void updateProcess(DownloadTask task) {

            // Progress ticks only broadcast and are not written to the database, so saved rows
            // keep the sizes from the last status change.
            broadcastStatus(task);
        }
    };

    /**
     * Assign a notification tag to a queued task and publish it.
     * @param task The task info
     */
     final void publishTask(DownloadTask task){
            // A tag is assigned once and kept, so a task queued again keeps its notification id
            // and helper key. Example: a task first tagged 0 that is re-queued still uses 0.
            Integer tag=(Integer)task.tag;
            if(tag==null){
                tag=Integer.valueOf(nextTag++);
                task.tag=tag;
            }
        // The notification is built only for tasks with showNotify, but the DownloadHelper entry
        // is stored either way.
        if(task.isShowNotify())
        {
            Message message = handler.obtainMessage(MESSAGE_START, tag.intValue(), 0, task);
            handler.sendMessage(message);
        }
        DownloadMessage msg=task.toMessage();
        DownloadHelper.putDownloadMessage(tag, msg);
    }

    /**
     * Stop the service when there is no download task to handle.
     */
     final void  stopIfIdle(){
        // Called after each deletion and completion; stopSelf leads to onDestroy, which
        // unregisters the receivers and finishes the engine.
        if (!engine.hasAnyTask()) {
            stopSelf();
        }
    }
    /**
     * Save the tasks status and broadcast it.
     * @param task - Task info
     */
    final void saveAndNotify(DownloadTask task) {

        // Saves are serialized on the service instance, so concurrent listener callbacks do not
        // write the task database at the same time.
        synchronized (this) {
           DownloadEngineDB.saveTask(this,task.toMessage());
        }

        broadcastStatus(task);
    }
    /**
     * Start the engine, restore the saved tasks and hold the wifi lock.
     */
     final void restoreTasks(){
         // The engine is started before the saved tasks are handed over. Restored tasks get
         // taskListener, so they report to this service just like newly added ones.
         engine.startManage();
        ArrayList<DownloadEngineDB.Task> tasks=DownloadHelper.loadAllTasks(this);
        try
        {
        engine.restoreTasks(taskListener,tasks);
        }
        catch(MalformedURLException mue){

        }
        // A WifiLock is reference-counted by default, so acquiring it on every restore would need
        // as many releases; onDestroy releases it once.
        if(!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Notify the caller the status of the download is updated, including download size and file size.
     * @param task Task's current info
     */
    final void broadcastStatus(DownloadTask task) {

        // The update message carries only the task, and the handler looks up the notification by
        // its tag.
        if (task.isShowNotify()) {
            Message message = handler.obtainMessage(MESSAGE_UPDATE, 0, 0, task);
            handler.sendMessage(message);
        }
        // Only tagged, published tasks have their DownloadHelper snapshot refreshed.
        Integer tag = (Integer) (task.tag);
        if (tag != null) {
            DownloadMessage msg = task.toMessage();
            DownloadHelper.putDownloadMessage(tag, msg);
        }

        // Listeners receive a DownloadStatus snapshot of id, bytes read, total bytes and status
        // code, attached through DownloadValues.Message.
        Intent intent = new Intent("com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED");
        DownloadStatus status = new DownloadStatus();
        status.setId(task.getId());
        status.setBytesReaded(task.getDownloadSize());
        status.setBytesTotal(task.getTotalSize());
        status.setStatus(task.getDownloadStatus());
        DownloadValues.Message.setDownloadStatus(intent, status);
        sendBroadcast(intent);
    }

    protected void updateNetworkState() {
        // Locks on the DownloadHelper class so this write is serialized with any other code that
        // holds the same lock.
        synchronized (DownloadHelper.class) {
            DownloadHelper.setNetworkAvalable(NetworkUtils.isNetworkAvailable(this, engine.isAllowMobile(), engine.isAllowRoming()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients control the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Holds the settings that onDestroy saves. Missing keys default to allowing mobile and
        // roaming and to empty caller names.
        prefs = getSharedPreferences("download_service_options",

                Context.MODE_PRIVATE);

        // The engine gets a Handler tied to the main thread, because onCreate runs there.
        engine = new DownloadEngine(this, new Handler());

        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new SparseArray<Notification>();
        engine.setAllowMobile(prefs.getBoolean("allow_mobile", true));
        engine.setAllowRoming(prefs.getBoolean("allow_roming", true));
        // With empty caller names, MESSAGE_START on ICE_CREAM_SANDWICH and later sets no click
        // intent on the notification.
        engine.setCallerPackName(
                prefs.getString("caller_packname", ""));
        engine.setCallerClsName(prefs.getString("caller_clsname", ""));
        // Starts as not low; after this only the storage broadcasts change the flag.
        DownloadHelper.setStorageLow(false);
        IntentFilter filter = new IntentFilter(
                "com.brimeno.android.download.ACTION_DELETE_CLICKED");
        filter.addAction("com.brimeno.android.download.ACTION_PAUSE_CLICKED");
        registerReceiver(actionReceiver, filter);
        IntentFilter cfilter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        cfilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        cfilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        registerReceiver(connectivityReceiver, cfilter);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,

                "DownloadService");

        // connect() is asynchronous, so readiness is set only in onMediaScannerConnected.
        scannerReady = false;
        mediaScanner = new MediaScannerConnection(this,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                        scannerReady = true;
                    }

                    // Each completed scan is announced with the scanned path in the "path" extra.
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(
                                "com.brimeno.android.download.ACTION_MEDIASCAN_COMPLETE");
                        intent.putExtra("path", path);
                        sendBroadcast(intent);
                    }
                });
        mediaScanner.connect();

    }

    @Override
    public void onDestroy() {

        // Released only if held, because releasing a lock that is not held throws.
        if (wifiLock.isHeld())

            wifiLock.release();
        mediaScanner.disconnect();
        scannerReady=false;
        unregisterReceiver(actionReceiver);
        unregisterReceiver(connectivityReceiver);
        // Removes every notification this service posted, including those of tasks that are still
        // unfinished.
        notificationManager.cancelAll();
        // Settings changed by the type 7 command are persisted only here, when the service is
        // destroyed.
        if (settingsChanged && prefs != null) {

            prefs.edit().putBoolean("allow_mobile", engine.isAllowMobile())
            .putBoolean("allow_roming", engine.isAllowRoming())

                    .putString("caller_packname",

                            engine.getCallerPackName())

                    .putString("caller_clsname", engine.getCallerClsName()).commit();

        }
        // Runs after both receivers are unregistered, so no broadcast can restart the engine
        // through restoreTasks during shutdown.
        engine.requestFinish();

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown or missing type (the default is -1) does nothing beyond the
        // superclass call.
        if (intent != null) {
            switch (intent.getIntExtra("type", -1)) {
                // Type 1 loads the saved tasks if the engine is idle; otherwise it asks the engine
                // to re-announce every task it holds.
                case 1: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    } else {
                        engine.reBroadcastAddAllTask();
                    }
                    break;
                }
                case 2: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    }
                    // An empty id is ignored. An id the engine already holds, including one just
                    // restored from the database, is also ignored, so re-sending an add never
                    // duplicates a task.
                    String id = intent.getStringExtra("id");
                    // check if the task is already exists.
                    if (!TextUtils.isEmpty(id) && !engine.hasTask(id)) {
                        DownloadEngineDB.Task msg = DownloadValues.getTask(intent);
                        try {
                            // Every task field comes from the intent through
                            // DownloadValues.getTask. If the URL is malformed, the constructor
                            // throws and the task is not added.
                            DownloadTask task = new DownloadTask(this, engine, msg.getUrl(), msg.getTitle(), msg.getPath(),
                                    taskListener);
                            task.setId(msg.getId());
                            task.setDesc(msg.getDesc());
                            task.setThumbnail(msg.getThumbnail());
                            task.setDownloadStatus(msg.getStatus());
                            task.setTimeLength(msg.getTimeLength());
                            task.setTotalSize(msg.getTotalSize());
                            task.setShowNotify(msg.isShowNotify());
                            task.setAllowScanner(msg.isAllowScanner());
                            engine.addTask(task);
                        } catch (MalformedURLException e) {

                        }
                    }
                    break;
                }
                // Types 3 to 6 pause, resume, delete or toggle the task named by "id", each after
                // making sure the engine is running; an empty id is ignored.
                case 3: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    }
                    String id = intent.getStringExtra("id");
                    if (!TextUtils.isEmpty(id)) {
                        engine.pause(id);
                    }
                    break;
                }
                case 4: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    }
                    String id = intent.getStringExtra("id");
                    if (!TextUtils.isEmpty(id)) {
                        engine.resume(id);
                    }
                    break;
                }
                case 5: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    }
                    String id = intent.getStringExtra("id");
                    if (!TextUtils.isEmpty(id)) {
                        engine.delete(id);
                    }
                    break;
                }
                case 6: {
                    if (!engine.isRunning()) {
                        restoreTasks();
                    }
                    String id = intent.getStringExtra("id");
                    if (!TextUtils.isEmpty(id)) {
                        engine.toggleTask(id);
                    }
                    break;
                }
                // Type 7 replaces the network settings, with missing flags counting as true. The
                // caller names change only when both are non-empty, so passing just one keeps the
                // old pair.
                case 7: {
                    boolean allowMobile = intent.getBooleanExtra("allow_mobile", true);
                    boolean allowRoming = intent.getBooleanExtra("allow_roming", true);
                    String packName = intent.getStringExtra("caller_packname");
                    String clsName = intent.getStringExtra("caller_clsname");
                    engine.setAllowMobile(allowMobile);
                    engine.setAllowRoming(allowRoming);
                    if (!TextUtils.isEmpty(packName) && !TextUtils.isEmpty(clsName)) {
                        engine.setCallerPackName(packName);
                        engine.setCallerClsName(clsName);
                    }
                    settingsChanged = true;
                    // Applies the new allowances at once instead of waiting for the next
                    // connectivity broadcast.
                    updateNetworkState();
                    break;
                }
                case 8: {
                    // Stops the service even if tasks remain; onDestroy asks the engine to finish.
                    stopSelf();
                    break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Message codes for handler; arg1 carries the tag for START and CANCEL, and obj carries the
     * task for START and UPDATE.
     */
    private static final int MESSAGE_START = 0;

    private static final int MESSAGE_UPDATE = 1;

    private static final int MESSAGE_CANCEL = 2;


    /**
     * Created with the no-argument constructor while the service is constructed, so it runs on the
     * main thread and all notification work is serialized there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START: {
                    int id = msg.arg1;
                    DownloadTask task = (DownloadTask) msg.obj;
                    // Builds a custom-layout notification whose id is the task's tag from arg1.
                    Notification notification = new Notification(
						R.drawable.core_download_notify, task.getFileName(),
                            System.currentTimeMillis());
                    // Re-posting with the same id does not alert again, and with defaults set to 0
                    // there is no sound, vibration or light.
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                    notification.defaults = 0;
                    notification.contentView = new RemoteViews(
                            getPackageName(), R.layout.view_notification);
                    notification.contentView.setTextViewText(
                            R.id.txt_desc, task.getDesc());
                    notification.contentView.setTextViewText(
                            R.id.txt_status, task.getDownloadStatusDesc());
                    notification.contentView.setTextViewText(
                            R.id.txt_name, task.getFileName());
                    // Sizes are cast to int for the progress bar, which starts indeterminate until
                    // the first update.
                    notification.contentView.setProgressBar(
                            android.R.id.progress, (int) task.getTotalSize(),
                            (int) task.getDownloadSize(), true);
                    Intent deleteIntent = new Intent(
                            "com.brimeno.android.download.ACTION_DELETE_CLICKED");
                    deleteIntent.putExtra("id",
                            task.getId());

                    // The tag is used as the request code, so each task gets its own
                    // PendingIntent. With FLAG_UPDATE_CURRENT, tasks sharing one code would
                    // overwrite each other's "id" extra; with tags 0 and 1 the delete buttons stay
                    // distinct.
                    notification.contentView.setOnClickPendingIntent(
                            R.id.btn_delete, PendingIntent.getBroadcast(

                                    DownloadService.this, id, deleteIntent,

                                    PendingIntent.FLAG_UPDATE_CURRENT));

                    Intent toggleIntent = new Intent(
                            "com.brimeno.android.download.ACTION_PAUSE_CLICKED");

                    toggleIntent.putExtra("id", task.getId());
                    notification.contentView
                            .setOnClickPendingIntent(R.id.btn_pause,
                                    PendingIntent.getBroadcast(DownloadService.this,
                                            id, toggleIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT));
                    // On ICE_CREAM_SANDWICH and later, the buttons stay active and a click opens
                    // the caller's launcher activity, if one is configured. On earlier versions, a
                    // click opens DownloadActivity and both buttons are hidden.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        String intentPackName = engine.getCallerPackName();
                        String intentClsName = engine.getCallerClsName();
                        if (!TextUtils.isEmpty(intentPackName)
                                && !TextUtils.isEmpty(intentClsName)) {
                            Intent activityIntent = new Intent(
                                    Intent.ACTION_MAIN);
                            activityIntent
                                    .addCategory(Intent.CATEGORY_LAUNCHER);
                            activityIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activityIntent.setComponent(
                                    new ComponentName(
                                            intentPackName,
                                            intentClsName));
                            // The launched activity receives the extra action_taskdata with the
                            // value "task".
                            activityIntent.putExtra(
                                    "action_taskdata",
                                    "task");
                            // Request code 0 and no flags are used for every task, so all
                            // notifications share one activity PendingIntent.
                            notification.contentIntent = PendingIntent
                                    .getActivity(DownloadService.this,
                                            0, activityIntent, 0);
                        }
                    } else {
                        Intent activityIntent = new Intent(
                                DownloadService.this,

                                DownloadActivity.class);

                        notification.contentIntent = PendingIntent
                                .getActivity(DownloadService.this,

                                        0, activityIntent, 0);
                        notification.contentView
                                .setViewVisibility(R.id.btn_pause, View.GONE);
                        notification.contentView
                                .setViewVisibility(R.id.btn_delete, View.GONE);
                    }
                    // Kept so MESSAGE_UPDATE can modify this same object and re-post it.
                    notifications.put(id, notification);
                    notificationManager.notify(id, notification);
                    break;
                }
                case MESSAGE_UPDATE: {
                    DownloadTask task = (DownloadTask) msg.obj;
                    Integer tag = (Integer) task.tag;
                    // Tasks without a tag or without a stored notification (showNotify off, or
                    // already cancelled) are skipped.
                    if (tag != null) {
                        Notification notification = notifications.get(tag
                                .intValue());
                        if (notification != null) {
                            notification.contentView.setTextViewText(
                                            R.id.txt_status, task.getDownloadStatusDesc());
                            // status 0: waiting
                            boolean indeterminate = task.getDownloadStatus() == 0;
                            int res=0;
                            if(task.getDownloadStatus() == 0){
                                
                            notification.contentView.setViewVisibility(
                                            R.id.btn_pause, View.GONE);
                            }
                            else
                            {
                                res = R.drawable.core_resume_button;
                            
                            switch(task.getDownloadStatus()){
                                case 1: // downloading
                                    res=R.drawable.core_pause_button;
                                    break;
                                 case 3: // failed
                                    res=R.drawable.core_btn_retry;
                                    break;
                                
                                
                            }
                            notification.contentView.setViewVisibility(
                                            R.id.btn_pause, View.VISIBLE);
                            notification.contentView.setImageViewResource(
                                            R.id.btn_pause,res);
                            }
                            // Before ICE_CREAM_SANDWICH, both buttons are hidden again on each
                            // update, overriding the visibility set just above.
                            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            {
                                notification.contentView.setViewVisibility(
                                            R.id.btn_pause, View.GONE);
                                notification.contentView.setViewVisibility(
                                            R.id.btn_delete, View.GONE);
                            }
                            notification.contentView.setProgressBar(
                                    android.R.id.progress, (int) task.getTotalSize(), (int) task.getDownloadSize(),
                                    indeterminate);

							// Posting with the same id replaces the notification already shown.
							notificationManager.notify(tag.intValue(), notification);
						}
                    }
                    break;
                }
                // Removes both the visible notification and the cached copy, so later updates for
                // this tag are skipped.
                case MESSAGE_CANCEL: {
                    int notificationId = msg.arg1;
                    notificationManager.cancel(notificationId);
                    notifications.remove(notificationId);
                    break;
                }

            }
        }
    };


    /**
     * Completion order: the helper entry and notification are dropped, the file is optionally
     * scanned, the database row is deleted, the engine forgets the task, ACTION_TASK_COMPLETE is
     * broadcast, and the idle check runs. Removing the task first is what lets hasAnyTask report
     * idle.
     */
    public void updateComplete(DownloadTask task) {

        Integer tag = (Integer) task.tag;

        if (tag != null) {
            DownloadHelper.deleteDownloadMessage(tag);
            Message message = handler.obtainMessage(MESSAGE_CANCEL, tag.intValue(), 0);
            handler.sendMessage(message);
        }
        // Scans only tasks that allow it and only once the scanner is connected; an exception from
        // the scan is ignored, and a finished scan is broadcast by onScanCompleted.
        if (task.isAllowScanner() && scannerReady) {

            try {

               mediaScanner.scanFile(task.getFilePath(), null);

            } catch (Exception e) {

            }

        }
        String taskId = task.getId();
        DownloadEngineDB.deleteTask(this, taskId);
        engine.removeTask(taskId);
        Intent intent = new Intent("com.brimeno.android.download.ACTION_TASK_COMPLETE");

        intent.putExtra("id", taskId);
        sendBroadcast(intent);
        stopIfIdle();

    }
}
