/*
 * Interstitial-ad implementation of InterAdSupport. loadAd creates and requests an ad only when
 * the config enables it, the user setting allows ads and Google Play services are available.
 * showAd displays the ad later, and only if loading has finished.
 */
package com.brimeno.zzplayer.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brimeno.portal.client.model.vo.ADConf;
import com.brimeno.zzplayer.conf.SettingsConf;

/**
 * google admob广告支持
 *
 */
public class AdMobInterAd implements InterAdSupport {

    /**
     * 插页广告
     */
    private InterstitialAd interAd;

    @Override
    public boolean loadAd(Activity context, ADConf adConf) {
        boolean result = false;
        // Tests bit 4 of the provider mask; for example, provider 5 has it set and 65536 does not.
        if ((adConf.getAdProvider() & 4) == 4) {
            SettingsConf settings = new SettingsConf(context.getApplicationContext());
            if (settings.isShowInterAds()) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                        == ConnectionResult.SUCCESS) {
                    interAd = new InterstitialAd(context);
                    interAd.setAdUnitId(adConf.getAdBudizzKey());
                    interAd.setAdListener(new DefaultAdmobAdListener());
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interAd.loadAd(adRequest);
                    // true means a request was started, not that an ad has loaded; showAd checks
                    // that separately.
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void showAd() {
        if (interAd != null && interAd.isLoaded()) {
            interAd.show();
        }
    }
}
