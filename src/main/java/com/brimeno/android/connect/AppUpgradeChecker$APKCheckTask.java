package com.brimeno.android.connect;

import android.os.Message;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.portal.client.model.vo.AppVersion;

class AppUpgradeChecker$APKCheckTask extends CompatAsyncTask<Void, Void, AppVersion> {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$APKCheckTask(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    protected AppVersion doInBackground(final Void ... params) {
        final AppVersion appVersion = owner.fetchAppVersion();
        owner.saveLastCheckTime();
        return appVersion;
    }

    @Override
    protected void onPostExecute(AppVersion appVersion) {
        if(owner.handler != null && ! isCancelled()) {
            // 1: 检查完成
            android.os.Message msg = owner.handler.obtainMessage(
            		1,appVersion);
            owner.handler.sendMessage(msg);
        }
    }
}
