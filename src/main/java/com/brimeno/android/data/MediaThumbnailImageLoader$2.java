package com.brimeno.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * Thumbnail thread. It posts a non-null result to the handler, which caches it.
 */
class MediaThumbnailImageLoader$2 extends Thread {
    final MediaThumbnailImageLoader loader;
    final Context context;
    final int videoId;
    final Handler handler;

    MediaThumbnailImageLoader$2(MediaThumbnailImageLoader loader, Context context, int videoId, Handler handler) {
        this.loader = loader;
        this.context = context;
        this.videoId = videoId;
        this.handler = handler;
    }

    @Override
    public void run() {
        Drawable drawable;
        drawable = null;
        try {
            if (false) {
                throw (IOException) null;
            }
            // Only IOException is caught. Any other exception escapes run(), and no message is
            // sent.
            drawable = this.loader.loadVideoThumbnail(this.context, this.videoId);
        } catch (IOException e) {
        }

        // A null thumbnail is not reported, so it is not cached and the callback never fires for it.
        if (drawable != null) {
            Message message = this.handler.obtainMessage(0, drawable);
            this.handler.sendMessage(message);

        }
    }
}
