package com.brimeno.android;

import com.brimeno.android.vo.IVideo;

/**
 * The player only calls these hooks when the current playlist entry is not null.
 */
public interface VideoPlayerActivity$VideoPlayPauseListener {
	void initalize(VideoPlayerActivity activity);
	void onVideoPlay(VideoPlayerActivity activity, IVideo video);
	void onVideoPause(VideoPlayerActivity activity, IVideo video);
	void onFinish(IVideo video);
	/**
	 * Runs on normal completion, before moving on to the next entry.
	 */
	void onStop(VideoPlayerActivity activity, IVideo video);

	/*
	 * 再生開始前に実行される処理。
	 * 
	 * @return true ... すぐに再生を開始する false ... 再生を開始しない
	 */
	boolean prepareStart(VideoPlayerActivity activity, IVideo video,
			VideoPlayerActivity$VideoPreparedListener listener);

}
