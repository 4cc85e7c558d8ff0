package com.brimeno.android.connect;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brimeno.android.R;

class AppUpgradeChecker$2 implements DialogInterface.OnClickListener {
    final AppUpgradeChecker owner;
    
    AppUpgradeChecker$2(AppUpgradeChecker appupgradechecker) {
        super();
        owner = appupgradechecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.saveCheckInterval("none");
        
        Toast.makeText(owner.activity, R.string.app_upgrade_disabled_text, 
        		Toast.LENGTH_LONG).show();
    }
}
