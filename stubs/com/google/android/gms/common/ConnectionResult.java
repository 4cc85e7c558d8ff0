/*
 * Stands in for Google Play services (com.google.android.gms.common.ConnectionResult): a plain
 * stand-in; only the members the app calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
