/*
 * Tells LibrarySearchFragment to rerun its current search when a scan-change broadcast reports
 * status 3. Any other status is ignored, including a missing extra, which is read as -1.
 */
package com.brimeno.zzplayer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MediaChangedBroadcastReceiver extends BroadcastReceiver {

    private final LibrarySearchFragment fragment;
    
    MediaChangedBroadcastReceiver(final LibrarySearchFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if ("com.brimeno.android.ACTION_SCAN_CHANGED".equals(action)) {
            int status = intent.getIntExtra("com.brimeno.android.EXTRA_SCAN_STATUS", -1);
            // refresh once the scan has completed
            if(status == 3){
                fragment.performRefresh();
            }
        }
    }
    
}
