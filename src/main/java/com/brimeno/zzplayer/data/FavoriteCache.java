/*
 * Holds one static map shared process-wide; the class is never instantiated.
 */
package com.brimeno.zzplayer.data;

import java.util.HashMap;

public class FavoriteCache {

	private FavoriteCache() {
	}

	public static final HashMap sCache = new HashMap();
}
