package com.brimeno.android.connect;

import android.os.Handler;
import android.os.Message;

class AppUpgradeChecker$1 extends Handler {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$1(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.handleUpgradeMessage(msg);
    }
}
