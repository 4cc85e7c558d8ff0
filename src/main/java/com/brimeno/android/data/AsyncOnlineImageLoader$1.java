package com.brimeno.android.data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * Runs on the Looper thread of the loadDrawable caller, caches the downloaded drawable and passes
 * it to the callback.
 */
class AsyncOnlineImageLoader$1 extends Handler {
    final AsyncOnlineImageLoader loader;
    final AsyncOnlineImageLoader$ImageCallback callback;
    final String imageUrl;

    AsyncOnlineImageLoader$1(AsyncOnlineImageLoader loader, AsyncOnlineImageLoader$ImageCallback callback, String imageUrl) {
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
