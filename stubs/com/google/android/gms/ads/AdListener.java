/*
 * Stands in for Google Play services' ads (com.google.android.gms.ads.AdListener): a plain
 * stand-in, loading nothing from anywhere; only the members the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
