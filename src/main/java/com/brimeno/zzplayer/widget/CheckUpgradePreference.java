/*
 * Turns a settings row into an upgrade check: each click starts an AppUpgradeChecker with the app
 * id taken from DeployConf.
 */
package com.brimeno.zzplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.brimeno.android.connect.AppUpgradeChecker;
import com.brimeno.zzplayer.conf.DeployConf;

public class CheckUpgradePreference extends Preference implements Preference.OnPreferenceClickListener {

    public CheckUpgradePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The context must be an Activity, or this cast throws ClassCastException.
        new AppUpgradeChecker((Activity) getContext(), DeployConf.getAppId(), true).checkUpgrade();
        return true;
    }

}
