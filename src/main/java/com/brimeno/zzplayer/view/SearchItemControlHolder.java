/*
 * Keeps references to one list row's title, message, duration and favorite views, so they are
 * looked up once per row.
 */
package com.brimeno.zzplayer.view;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Pattern for easy access to subviews of our custom list item views
 * 
 */
public class SearchItemControlHolder {
    public TextView lblTitle;
    public TextView lblMessage;
    public ImageButton btnFavorite;
    public TextView lblTimeLength;
}
