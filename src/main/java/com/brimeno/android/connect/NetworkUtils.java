package com.brimeno.android.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection can be used.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, true, true);
    }

    /**
     * True when a connection is up, and it is not a mobile one unless allowMobile, nor roaming
     * unless allowRoaming.
     */
    public static boolean isNetworkAvailable(Context context, boolean allowMobile, boolean allowRoaming) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && !allowMobile)
            return false;
        return allowRoaming || !info.isRoaming();
    }
}
