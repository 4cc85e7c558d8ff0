package com.brimeno.zzplayer;

/**
 * Permission.
 *
 */
public final class Manifest$permission {
    /**
     * {@value}.
     */
	public static final String MEDIASCANNER = "com.brimeno.permission.MEDIASCANNER";
}
