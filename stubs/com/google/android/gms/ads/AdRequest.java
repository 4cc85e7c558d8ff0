/*
 * Stands in for Google Play services' ads (com.google.android.gms.ads.AdRequest): a plain
 * stand-in, loading nothing from anywhere; only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
