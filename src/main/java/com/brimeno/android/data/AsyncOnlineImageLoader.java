/*
 * Loads remote images into drawables of a fixed width and bounds height, and caches them by URL
 * under soft references so memory pressure can reclaim them. loadDrawable answers from the cache
 * or starts a DownloadThread, which calls downloadDrawable and posts a non-null result to a
 * LoadedHandler. The handler stores that result in the shared cache and calls the ImageCallback.
 * The two placeholder methods share one reserved cache key, so whichever runs first fixes the
 * placeholder that both return afterwards.
 */
package com.brimeno.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.brimeno.android.utils.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncOnlineImageLoader {
    private final int width;
    private final int height;
    private final int boundsHeight;
    /**
     * Maps an image URL, or the reserved placeholder key, to a SoftReference of its Drawable.
     * loadDrawable reads it and LoadedHandler writes it, both on the Looper thread of the
     * loadDrawable caller.
     */
    HashMap cache;

    public AsyncOnlineImageLoader(final int width, final int height) {
        this.width = width;
        this.height = height;
        // Integer division: width 200 and height 150 give 300, and width 30 and height 50 give 15,
        // so with width 100 the bounds height equals height.
        this.boundsHeight = this.width * this.height / 100;
        cache = new HashMap();
    }

    /**
     * Returns null when context is null or the status is not 200. IO errors from the request
     * propagate, and DownloadThread swallows them.
     */
    final Drawable downloadDrawable(final Context context, final String imageUrl) throws IOException {
        Drawable drawable = null;
        if (context != null) {
            InputStream inputStream = null;

            HttpGet httpRequest = new HttpGet(imageUrl);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpRequest);
            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                bitmap = MediaUtils.normalizeBitmap(bitmap, this.width,
                        this.height);
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                // Bounds use boundsHeight rather than height, so the drawn height can differ from
                // the normalized bitmap's height.
                drawable.setBounds(0, 0, this.width, this.boundsHeight);
            }
            // Closes the connection whatever the status, read or not.
            httpClient.getConnectionManager().shutdown();
        }

        return drawable;
    }

    public Drawable createEmptyDrawable(final Context context) {
        Drawable drawable;
        // A reference whose drawable was collected falls through, and a new placeholder replaces
        // the stale entry.
        SoftReference softReference = (SoftReference) this.cache.get("");
        if (softReference != null) {
            drawable = (Drawable) softReference.get();
            if (drawable != null)
                return drawable;
        }
        Bitmap bitmap = MediaUtils.createEmptyBitmap(this.width, this.boundsHeight);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, this.width, this.boundsHeight);

        softReference = new SoftReference(drawable);
        this.cache.put("", softReference);
        return drawable;
    }

    /**
     * Returns the cached drawable at once, or returns null after starting a download; the result
     * then arrives later through imageCallback, and a failed download never calls it. It must be
     * called on a thread with a Looper, because the handler binds to the calling thread.
     */
    public Drawable loadDrawable(final Context context, final String imageUrl,
                                 final ImageCallback imageCallback) {
        // An entry whose drawable was collected counts as a miss and starts a fresh download.
        if (this.cache.containsKey(imageUrl)) {
            SoftReference softReference = (SoftReference) this.cache.get(imageUrl);
            Drawable drawable = (Drawable) softReference.get();
            if (drawable != null)
                return drawable;
        }

        // Download in the background; the handler reports the result to the callback
        Handler handler = new LoadedHandler(this, imageCallback, imageUrl);
        new DownloadThread(this, context, imageUrl, handler).start();
        return null;
    }

    /**
     * If a placeholder is already cached, that placeholder is returned and the argument is left
     * untouched. Otherwise the argument gets the standard bounds and becomes the cached
     * placeholder.
     */
    public Drawable normalizedEmptyDrawable(final Context context, Drawable drawable) {
        SoftReference softReference = (SoftReference) this.cache.get("");
        if (softReference != null) {
            Drawable cached = (Drawable) softReference.get();
            if (cached != null)
                return cached;
        }
        drawable.setBounds(0, 0, this.width, this.boundsHeight);

        softReference = new SoftReference(drawable);
        this.cache.put("", softReference);
        return drawable;
    }

    /**
     * Receives the URL along with the drawable, so one callback can tell apart the results of
     * several requests.
     */
    public interface ImageCallback {
        void imageLoaded(Drawable drawable, String imageUrl);
    }

    /**
     * Runs on the Looper thread of the loadDrawable caller, caches the downloaded drawable and passes
     * it to the callback.
     */
    static class LoadedHandler extends Handler {
        final AsyncOnlineImageLoader loader;
        final ImageCallback callback;
        final String imageUrl;

        LoadedHandler(AsyncOnlineImageLoader loader, ImageCallback callback, String imageUrl) {
            this.loader = loader;
            this.callback = callback;
            this.imageUrl = imageUrl;
        }

        @Override
        public void handleMessage(Message message) {
            // message.obj is never null, because the download thread posts only non-null drawables.
            // The cache is written here, on the thread that reads it in loadDrawable.
            this.loader.cache.put(this.imageUrl, new SoftReference((Drawable) message.obj));
            this.callback.imageLoaded((Drawable) message.obj, this.imageUrl);
        }
    }

    /**
     * Download thread. It posts a successful result to the handler, which caches it.
     */
    static class DownloadThread extends Thread {
        final AsyncOnlineImageLoader loader;
        final Context context;
        final String imageUrl;
        final Handler handler;

        DownloadThread(AsyncOnlineImageLoader loader, Context context, String imageUrl, Handler handler) {
            this.loader = loader;
            this.context = context;
            this.imageUrl = imageUrl;
            this.handler = handler;
        }

        @Override
        public void run() {
            Drawable drawable = null;
            try {
                drawable = this.loader.downloadDrawable(this.context, this.imageUrl);
            } catch (Exception e) {
            }

            // Failed or rejected downloads send no message, so they are neither cached nor
            // reported.
            if (drawable != null) {
                Message message = this.handler.obtainMessage(0, drawable);
                this.handler.sendMessage(message);

            }
        }
    }
}
