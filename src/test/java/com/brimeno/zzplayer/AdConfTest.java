/*
 * Launches MainActivity through the launcher intent and lets the configuration query that
 * MainApplication starts run to its end. It then runs MainApplication.QueryConfTask once more
 * against PortalServer. It checks that the portal's ad settings land in DeployConf.adConf, and
 * that the activity, registered as the application's listener, then loads, opens and closes the
 * interstitial, as logged under the ADMOB tag.
 */
package com.brimeno.zzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.conf.DeployConf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import portal.PortalServer;

/** The portal's ad configuration reaches MainActivity, which shows the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdConfTest {

    @BeforeClass
    public static void portal() throws Exception {
        PortalServer.start();
    }

    @Test
    public void portalAdConfReachesMainActivityWhichShowsTheInterstitial() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertSame(activity, app.getAdConfChangedListener());

        // the query the application started ends first; then the app asks again as it started
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskPools.sThreadPoolExecutor;
        // Polls the shared AsyncTask pool until no task is running or waiting, so the earlier
        // query cannot overwrite the value set below.
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A provider value the portal does not send, so reading 4 afterwards proves that the new
        // query wrote it.
        DeployConf.adConf.setAdProvider(65536);
        ShadowLog.clear();
        // get() waits for the background work; the idle that follows delivers the result on the
        // main thread.
        new MainApplication.QueryConfTask(app).executeOnExecutor(pool).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, DeployConf.adConf.getAdProvider());
        assertEquals("zzplayer-admob-interstitial", DeployConf.adConf.getAdBudizzKey());
        List<String> ads = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADMOB")) {
            ads.add(item.msg);
        }
        assertEquals("[Interstitial ad loaded., Interstitial ad opened., Interstitial ad closed.]",
                ads.toString());
    }
}
