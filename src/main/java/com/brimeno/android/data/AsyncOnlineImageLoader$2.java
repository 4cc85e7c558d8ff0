package com.brimeno.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

/**
 * Download thread. It posts a successful result to the handler, which caches it.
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
            Message message = this.handler.obtainMessage(0, drawable);
            this.handler.sendMessage(message);

        }
    }
}
