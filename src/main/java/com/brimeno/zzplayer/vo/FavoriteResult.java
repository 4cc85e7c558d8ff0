/*
 * Carries a video id and whether that video is marked favorite, as two public mutable fields with
 * no logic.
 */
package com.brimeno.zzplayer.vo;

public class FavoriteResult {
    public String videoId;
    public boolean isFavorite;
}
