package com.brimeno.android.data;

import android.graphics.drawable.Drawable;

/**
 * Called on the handler's thread, only after a successful download, with the drawable and its URL.
 */
public abstract interface AsyncOnlineImageLoader$ImageCallback {
    public abstract void imageLoaded(Drawable drawable, String imageUrl);
}
