package com.brimeno.android.connect;

import android.content.DialogInterface;

class AppUpgradeChecker$5 implements DialogInterface.OnCancelListener {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$5(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.downloadTask != null && !owner.downloadTask.isCancelled()) {
            owner.downloadTask.cancel(true);
        }
    }
}
