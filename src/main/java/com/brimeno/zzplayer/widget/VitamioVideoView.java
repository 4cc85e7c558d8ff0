/*
 * Extends VideoView so that each start() and pause() call, after the base class has run it, is
 * reported to the single optional PlayPauseListener set through setPlayPauseListener; with no
 * listener set, both calls act as in the superclass.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vitamio video view
 * 
 */
public class VitamioVideoView extends VideoView {
	
	public VitamioVideoView(Context context) {
		super(context);
	}

	public VitamioVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VitamioVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private PlayPauseListener playPauseListener;
	
	@Override
	public void pause() {
		// The callback runs only after super.pause() returns, so the listener sees the state the
		// base view left, and an exception from the base call skips it.
		super.pause();
		if (playPauseListener != null) {
			playPauseListener.onVideoPause();
		}
	}
	
	@Override
	public void start() {
		super.start();
		if (playPauseListener != null) {
			playPauseListener.onVideoPlay();
		}
	}
	
	public interface PlayPauseListener {
		
		void onVideoPause();
		
		void onVideoPlay();
	}
	
	public void setPlayPauseListener(PlayPauseListener playPauseListener) {
		this.playPauseListener = playPauseListener;
	}

}
