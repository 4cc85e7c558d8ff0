package com.brimeno.android;

/**
 * onPrepared gives the URL to play; onError skips to the next entry or closes the player.
 */
public interface VideoPlayerActivity$VideoPreparedListener {
	void onPrepared(String url);

	void onError(String url);
}
