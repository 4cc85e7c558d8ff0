package com.brimeno.android.data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on the Looper thread of the loadDrawable caller and passes the downloaded drawable to the
 * callback.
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
        this.callback.imageLoaded((Drawable) message.obj, this.imageUrl);
    }
}
