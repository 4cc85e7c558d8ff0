/*
 * Starts ThumbnailService the way another app would: an intent with a caller, an id and,
 * optionally, a video URL. start() builds and starts the service. When a URL was given, it waits
 * for the service to stop itself, then idles the main looper so the result broadcast is delivered.
 * The test collects those broadcasts and checks that each carries a thumbnail sized from its video
 * plus the request's extras; a request without a URL, or a start without an intent, sends nothing.
 */
package com.brimeno.zzplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The thumbnail service as another app starts it: a URL in, a thumbnail broadcast back. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver the test registers, in the order the broadcasts arrive.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * The id goes both into the extras and in as the start id.
     */
    private ServiceController<ThumbnailService> start(String url, int id) throws InterruptedException {
        Intent intent = new Intent(app, ThumbnailService.class)
                .putExtra("com.brimeno.android.EXTRA_CALLER", "com.example.caller")
                .putExtra("com.brimeno.android.EXTRA_ID", id);
        if (url != null)
            intent.putExtra("com.brimeno.android.EXTRA_URL", url);
        ServiceController<ThumbnailService> service =
                Robolectric.buildService(ThumbnailService.class, intent).create().startCommand(0, id);
        // the thumbnail is made off the main thread: wait till the service stops itself
        for (int i = 0; i < 500 && url != null && !shadowOf(service.get()).isStoppedBySelf(); i++)
            Thread.sleep(20);
        // Idling delivers the broadcast the service posted before it stopped.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void eachRequestGetsAThumbnailOfItsVideoWithItsExtrasEchoed() throws Exception {
        // The manifest's exported flag is what lets other apps start the service.
        assertTrue("other apps may start it", app.getPackageManager()
                .getServiceInfo(new ComponentName(app, ThumbnailService.class), 0).exported);
        File root = Environment.getExternalStorageDirectory();
        File small = MediaScannerServiceTest.writeMp4(new File(root, "Movies/small.mp4"), 5000, 320, 240);
        File wide = MediaScannerServiceTest.writeMp4(new File(root, "Movies/wide.mp4"), 5000, 1280, 720);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        }, new IntentFilter("com.brimeno.android.ACTION_GETTHUMBNAIL"), Context.RECEIVER_EXPORTED);

        // Without a URL the service starts but sends nothing, and start() skips its wait.
        start(null, 1);
        assertTrue("no URL, no broadcast", received.isEmpty());

        ServiceController<ThumbnailService> first = start(small.getAbsolutePath(), 2);
        // Each request finishes before the next is sent, so received holds the small video's
        // broadcast first.
        start(wide.getAbsolutePath(), 3);
        assertEquals(2, received.size());
        assertTrue("stops itself", shadowOf(first.get()).isStoppedBySelf());
        // The thumbnail is 96 wide and keeps the video's aspect: 240 × 96 / 320 = 72 and 720 × 96
        // / 1280 = 54.
        int[][] sizes = { { 96, 72 }, { 96, 54 } };
        File[] files = { small, wide };
        for (int n = 0; n < 2; n++) {
            Intent i = received.get(n);
            assertEquals("com.example.caller", i.getStringExtra("com.brimeno.android.EXTRA_CALLER"));
            // Each request's id, 2 and then 3, comes back unchanged.
            assertEquals(n + 2, i.getIntExtra("com.brimeno.android.EXTRA_ID", 0));
            assertEquals(files[n].getAbsolutePath(), i.getStringExtra("com.brimeno.android.EXTRA_URL"));
            Bitmap thumb = i.getParcelableExtra("com.brimeno.android.EXTRA_THUMB");
            assertEquals(sizes[n][0], thumb.getWidth());
            assertEquals(sizes[n][1], thumb.getHeight());
        }

        // a sticky restart passes no intent
        first.get().onStartCommand(null, 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Still two: the start without an intent broadcast nothing.
        assertEquals(2, received.size());
    }
}
