/*
 * Stands in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): a
 * plain stand-in; the stand-in services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    private GooglePlayServicesUtil() {
    }
}
