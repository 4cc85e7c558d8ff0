package com.brimeno.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when start and pause are called (by the code or
 * by the MediaController).
 */
public class CustomVideoView extends VideoView {
	private PlayPauseListener listener;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onVideoPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onVideoPause();
		}
	}

	/**
	 * Told by CustomVideoView when playback starts or pauses.
	 */
	public interface PlayPauseListener {
		void onVideoPlay();

		void onVideoPause();
	}
}
