/*
 * After a yes in its confirmation dialog, calls loadDefault on a new SettingsConf, then has the
 * hosting SettingsActivity reload its displayed values.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.SettingsActivity;
import com.brimeno.zzplayer.conf.SettingsConf;

public class ResetPreference extends DialogPreference {

    public ResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogMessage(R.string.dialog_message_confirm_reset_settings);
        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The preference must live inside SettingsActivity, or this cast throws. reloadValues
            // runs after loadDefault, so whatever it reads reflects that call.
            SettingsActivity settingsActivity = (SettingsActivity) getContext();
            SettingsConf settingsConf = new SettingsConf(settingsActivity);
            settingsConf.loadDefault();
            settingsActivity.reloadValues();
        }
    }
}
