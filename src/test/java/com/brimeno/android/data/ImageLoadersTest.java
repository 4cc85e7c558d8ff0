/*
 * Tests the two image loaders against a generated PNG, served once by a local HTTP server and once
 * by a test content provider under the "media" authority. Each loader returns null on the first
 * call and hands the drawable to a callback later. The test pumps the main looper until the
 * callback fills loaded and checks the crop and scale. A second call is then expected to return
 * the same object at once, from the loader's cache. Native graphics mode makes pixel writes and
 * reads real.
 */
package com.brimeno.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the load callbacks and polled by awaitLoaded.
     */
    private final Drawable[] loaded = new Drawable[1];

    /** A 320x180 PNG: red, with a blue middle. */
    static File png(Context context) throws IOException {
        // 320x180 is 16:9. The blue band x 120..199 has 120 red pixels on each side, so it stays
        // centred after a centred crop.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 120; x < 200; x++) {
            for (int y = 0; y < 180; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(context.getCacheDir(), "frame.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Drawable awaitLoaded() throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; on timeout it returns null and the assertions
        // fail.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded[0];
    }

    /** Cropped to 4:3 around the middle and scaled to 200x150: blue centre, red sides. */
    private static void assertNormalized(Drawable drawable) {
        // Worked: 320x180 cropped to 4:3 keeps height 180 and width 240 (x 40..279), then scales
        // by 200/240 to 200x150. The blue band maps to about x 67..133, so pixel 100 is blue; x 5
        // maps to source x 46, which is red.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(100, 75));
        assertEquals(Color.RED, bitmap.getPixel(5, 75));
        // The drawable's bounds must match the bitmap size as well.
        assertEquals(200, drawable.getBounds().width());
        assertEquals(150, drawable.getBounds().height());
    }

    @Test
    public void onlineLoaderDownloadsTheImageAndThenAnswersFromItsCache() throws Exception {
        final byte[] body = Files.readAllBytes(png(context).toPath());
        // Port 0 picks a free port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path gets the PNG bytes with their exact length.
        server.createContext("/thumb.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
            AsyncOnlineImageLoader loader = new AsyncOnlineImageLoader(200, 75);
            // The first call returns null and the drawable arrives through the callback.
            assertNull(loader.loadDrawable(context, url, (drawable, imageUrl) -> loaded[0] = drawable));
            Drawable drawable = awaitLoaded();
            assertNormalized(drawable);
            // A null callback works here because a cached hit is returned directly.
            assertSame(drawable, loader.loadDrawable(context, url, null));
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void thumbnailLoaderDecodesTheMediaStoreThumbnail() throws Exception {
        // Static, so the provider instance created below serves this file.
        MediaStoreThumbProvider.image = png(context);
        Robolectric.setupContentProvider(MediaStoreThumbProvider.class, "media");
        MediaThumbnailImageLoader loader = new MediaThumbnailImageLoader(200, 75);
        // The provider ignores the URI, so any video id gets the same image.
        assertNull(loader.decodeThumbnail(context, 7, (drawable, videoId) -> loaded[0] = drawable));
        Drawable drawable = awaitLoaded();
        assertNormalized(drawable);
        assertSame(drawable, loader.decodeThumbnail(context, 7, null));
    }
}
