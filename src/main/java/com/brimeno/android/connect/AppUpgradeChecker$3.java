package com.brimeno.android.connect;

import android.content.DialogInterface;

class AppUpgradeChecker$3 implements DialogInterface.OnClickListener {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$3(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
