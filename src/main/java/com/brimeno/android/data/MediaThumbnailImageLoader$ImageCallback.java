package com.brimeno.android.data;

import android.graphics.drawable.Drawable;

/**
 * Called on the handler's thread with a non-null thumbnail and its video id.
 */
public abstract interface MediaThumbnailImageLoader$ImageCallback {
    public abstract void imageDecoded(Drawable drawable, int videoId);
}
