/*
 * Holds the favorite button and the title, type and length labels of one row.
 */
package com.brimeno.zzplayer.view;

import android.widget.ImageButton;
import android.widget.TextView;

public class FavorateItemControlHolder {
	public ImageButton btnFavorite;
	public TextView lblTimeLength;
	public TextView lblTitle;
	public TextView lblType;
}
