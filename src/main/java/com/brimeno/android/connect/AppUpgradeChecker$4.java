package com.brimeno.android.connect;

import android.content.DialogInterface;

import com.brimeno.portal.client.model.vo.AppVersion;

class AppUpgradeChecker$4 implements DialogInterface.OnClickListener {
    final AppUpgradeChecker checker;
    final AppVersion version;
    
    AppUpgradeChecker$4(AppUpgradeChecker checker, AppVersion version) {
        super();
        this.checker = checker;
        this.version = version;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        checker.startDownload(version);
    }
}
