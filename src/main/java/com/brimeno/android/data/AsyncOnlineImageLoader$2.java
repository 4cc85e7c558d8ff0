package com.brimeno.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * Download thread. It caches a successful result and posts it to the handler.
 */
class AsyncOnlineImageLoader$2 extends Thread {
    final AsyncOnlineImageLoader loader;
    final Context context;
    final String imageUrl;
    final Handler handler;

    AsyncOnlineImageLoader$2(AsyncOnlineImageLoader loader, Context context, String imageUrl, Handler handler) {
        this.loader = loader;
        this.context = context;
        this.imageUrl = imageUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        Drawable drawable;
        drawable = null;
        // Any exception counts as a failed download, and then the callback is never called.
        try {
            drawable = this.loader.downloadDrawable(this.context, this.imageUrl);
        } catch (Exception e) {
        }

        if (drawable != null) {
            // This cache write happens on the background thread, not on the Looper thread.
            this.loader.cache.put(this.imageUrl, new SoftReference(drawable));
            Message message = this.handler.obtainMessage(0, drawable);
            this.handler.sendMessage(message);

        }
    }
}
