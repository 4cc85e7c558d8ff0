/*
 * Application subclass that sets up app-wide services when the process starts. onCreate sets the
 * shared ServerEnvironment defaults and starts QueryConfTask on a pooled executor to refresh
 * DeployConf.adConf. It then creates the PlaylistPlayer, registers its broadcast receiver, and
 * installs this object as the default uncaught-exception handler. The static instance and the
 * player are set only in onCreate, so the getters return null before it runs. QueryConfTask
 * applies its result on completion and notifies the registered AdConfChangedListener when the
 * effective ad provider changes. onTerminate unregisters the receiver and cancels the task if it
 * is still pending.
 */
package com.brimeno.zzplayer;

import android.app.Application;
import android.util.Log;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.core.client.conf.ServerEnvironment;
import com.brimeno.core.client.remote.Remoting;
import com.brimeno.portal.client.model.vo.ADConf;
import com.brimeno.portal.client.remote.IADHandler;
import com.brimeno.zzplayer.conf.DeployConf;
import com.brimeno.zzplayer.core.PlaylistPlayer;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 应用入口
 *
 */
public class MainApplication extends Application implements UncaughtExceptionHandler {
    /**
     * 标志位key值
     */
    public static final String PREF_KEY_FIRST = "application_first";
    /**
     * 需要索引媒体的广播action
     */
    public static final String ACTION_NEEDINDEXMEDIAS = "com.brimeno.zzplayer.ACTION_NEEDINDEXMEDIAS";
    /**
     * application
     */
    private static MainApplication instance;
    /**
     * player
     */
    private PlaylistPlayer playlistPlayer;
    /**
     * 获取配置信息，如广告
     */
    private QueryConfTask queryConfTask;
    /**
     * 广告配置变化监听器
     */
    AdConfChangedListener adConfChangedListener;

    /**
     * 默认异常处理程序
     */
    private UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * 获取MainApplication
     *
     * @return MainApplication
     */
    public static MainApplication getApplication() {
        // Returns the instance stored by onCreate, or null if onCreate has not run yet.
        return instance;
    }

    /**
     * get context
     *
     * @return context
     */
    public static MainApplication getContext() {
        return instance;
    }

    /**
     * 获取广告配置刷新监听器
     *
     * @return listener
     */
    public AdConfChangedListener getAdConfChangedListener() {
        return adConfChangedListener;
    }

    /**
     * get player
     *
     * @return player
     */
    public PlaylistPlayer getPlayer() {
        return playlistPlayer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getApplication and getContext return this object for the rest of
        // onCreate and afterwards.
        instance = this;

        ServerEnvironment env = ServerEnvironment.environment;
        env.setDefaultAgent("android");
        env.setDefaultApiVersion("1.2");
        // Timeouts are in milliseconds: 10 s to connect and 20 s to read by default. QueryConfTask
        // sets its own shorter values on its Remoting instance.
        env.setDefaultConnectTimeout(10 * 1000);
        env.setDefaultDataFormat("java");
        env.setDefaultReadTimeout(20 * 1000);
        env.setServerUrl("http://media-portal.example");

        // 更新广告配置
        queryConfTask = new QueryConfTask(this);
        // Runs on the shared pool from AsyncTaskPools. The fetch happens in the background, and
        // DeployConf.adConf is only written back in onPostExecute.
        queryConfTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor);

        // 注册广播监听器
        playlistPlayer = new PlaylistPlayer(this);
        playlistPlayer.registerBroadcastReceiver();

        // 用于捕捉AdWorker线程的未捕捉异常
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default is saved before it is replaced so that uncaughtException can
        // delegate to it. Swapping these two lines would make this object its own delegate and
        // loop back into itself.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // 取消注册广播
        playlistPlayer.unRegisterBroadcastReceiver();

        // 终止任务
        if (queryConfTask != null && !queryConfTask.isCancelled()) {
            // Only a task that is not already cancelled gets cancelled, with interruption if it is
            // running.
            queryConfTask.cancel(true);
        }
    }

    /**
     * 设置指定的广告配置刷新监听器
     *
     * @param adConfChangedListener 监听器
     */
    public void setAdConfChagnedListener(AdConfChangedListener adConfChangedListener) {
        this.adConfChangedListener = adConfChangedListener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Threads are matched by name prefix only: an exception from any thread whose name starts
        // with AdWorker is logged and swallowed.
        if (thread.getName().startsWith("AdWorker")) {
            // AdWorker线程的异常只打印，不让应用崩溃
            Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
        } else {
            if (defaultExceptionHandler == null) {
                // With no earlier handler to delegate to, the throwable is rethrown wrapped in a
                // RuntimeException.
                throw new RuntimeException("No default uncaught exception handler.", ex);
            } else {
                defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 广告配置变化监听器
     *
     */
    public interface AdConfChangedListener {

        /**
         * 刷新广告配置信息
         */
        public void onAdConfRefreshed();
    }

    /**
     * 获取应用广告配置
     *
     */
    static class QueryConfTask extends CompatAsyncTask<Void, Void, ADConf> {
        /**
         * 应用
         */
        final MainApplication application;

        /**
         * 构造方法
         *
         * @param application 应用
         */
        QueryConfTask(MainApplication application) {
            this.application = application;
        }

        @Override
        protected ADConf doInBackground(Void... params) {
            Remoting remoting = new Remoting();
            // This one request uses a 5 s connect timeout and a 2 s read timeout.
            remoting.setConnectTimeout(5 * 1000).setReadTimeout(2 * 1000);
            IADHandler handler = (IADHandler) remoting.createService(IADHandler.class);
            // The server is queried only when the current provider is 65536 and a network is
            // available. Otherwise the task returns null without any request.
            return DeployConf.adConf.getAdProvider() == 65536 && NetworkUtils.isNetworkAvailable(application) 
                    ? handler.getADConf(DeployConf.getAppId()) : null;
        }

        @Override
        protected void onPostExecute(ADConf result) {
            // Nothing is applied once the task has been cancelled, for example by onTerminate.
            if (!isCancelled()) {
                int oldProvider = DeployConf.adConf.getAdProvider();
                // A fetched config replaces DeployConf.adConf outright. With a null result the
                // same object is kept, and only a provider of 65536 is changed to 5.
                if (result != null) {
                    DeployConf.adConf = result;
                } else if (oldProvider == 65536) {
                    DeployConf.adConf.setAdProvider(5);
                }
                int newProvider = DeployConf.adConf.getAdProvider();
                // The listener fires only when the provider changed and did not end at 65536.
                // Example: old 65536 with a null result gives new 5, so it fires; a fetched config
                // whose provider is 65536 gives no call.
                if (newProvider != 65536 && oldProvider != newProvider
                        && application.adConfChangedListener != null) {
                    application.adConfChangedListener.onAdConfRefreshed();
                }
            }
        }
    }
}
