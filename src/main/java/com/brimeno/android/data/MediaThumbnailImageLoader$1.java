package com.brimeno.android.data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * Caches the decoded thumbnail and delivers it to the callback on the Looper thread of the
 * decodeThumbnail caller.
 */
class MediaThumbnailImageLoader$1 extends Handler {
    final MediaThumbnailImageLoader loader;
    final MediaThumbnailImageLoader$ImageCallback callback;
    final int videoId;

    MediaThumbnailImageLoader$1(MediaThumbnailImageLoader loader, MediaThumbnailImageLoader$ImageCallback callback, int videoId) {
        this.loader = loader;
        this.callback = callback;
        this.videoId = videoId;
    }

    @Override
    public void handleMessage(Message message) {
        // message.obj is never null, because the thread posts only non-null drawables.
        // The cache is written here, on the thread that reads it in decodeThumbnail.
        this.loader.cache.put(this.videoId, new SoftReference((Drawable) message.obj));
        this.callback.imageDecoded((Drawable) message.obj, this.videoId);
    }
}
