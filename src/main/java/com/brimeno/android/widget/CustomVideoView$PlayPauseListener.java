package com.brimeno.android.widget;

/**
 * Told by CustomVideoView when playback starts or pauses.
 */
public interface CustomVideoView$PlayPauseListener {
	void onVideoPlay();

	void onVideoPause();
}
