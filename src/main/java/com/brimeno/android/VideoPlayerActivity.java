/*
 * Plays the videos in the static Playlist in a CustomVideoView, with a MediaController whose hide
 * and show switch between fullscreen and showing the title. startPlayback takes the current video
 * and either plays it at once or lets the static VideoPlayPauseListener prepare it first and call
 * back with a URL. Completion and errors move on through the playlist or finish; finish notifies
 * the listener and clears the playlist, so the playlist must be filled, and the listener set if
 * wanted, before each launch. The playback position is captured on stop or state save and used
 * again in onStart.
 */
package com.brimeno.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeno.android.vo.IVideo;
import com.brimeno.android.widget.CustomVideoView;

import java.util.ArrayList;

public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, CustomVideoView.PlayPauseListener {

	/**
	 * Loading indicator, shown by startPlayback and hidden in onPrepared or when playback gives
	 * up.
	 */
	private ProgressBar progressBar;
	/**
	 * Playback position in ms. It is captured in onStop (and in onSaveInstanceState, which older
	 * platforms call before onStop), saved as videoPosition and used by onStart.
	 */
	private int position = 0;
	private MediaController mediaController;

	/**
	 * moveNext wraps to index 0, so calling this on the last video restarts the list; onCompletion
	 * checks hasNext first, the prev/next buttons do not.
	 */
	protected void playNext() {
		// 次へ
		Playlist.moveNext();
		startPlayback(0);
	}

	/**
	 * A null current video, from an empty playlist or an index out of range, ends the activity.
	 * With no listener, or when prepareStart returns true, playback begins now; on false the
	 * callback decides: onPrepared plays with the given URL, onError skips ahead.
	 */
	protected void startPlayback(final int startPosition) {
		final IVideo video = Playlist.getCurrentVideo();
		if (video == null) {
			finish();
			return;
		}

		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		this.setTitle(video.getTitle());
		titleView.setText(video.getTitle());
		progressBar.setVisibility(ProgressBar.VISIBLE);

		VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		// Short-circuit order matters: prepareStart is only called when a listener exists.
		if (listener == null || listener.prepareStart(this, video,
				new VideoPreparedListener() {
					@Override
					public void onError(String url) {
						playNextOrFinish();
					}

					@Override
					public void onPrepared(String url) {
						// The URL is stored before playVideo because playVideo reads it back
						// through getUrl.
						video.setUrl(url);
						playVideo(video, startPosition);
					}
				})) {
			playVideo(video, startPosition);
		}

	}

	/**
	 * Seeks to pos (milliseconds) right after setting the URI and before start, so a restored
	 * position applies to the new source.
	 */
	protected void playVideo(IVideo video, int pos) {
		videoView.setVideoURI(Uri.parse(video.getUrl()));
		videoView.seekTo(pos);
		videoView.start();
	}

	// 前へ
	protected void playPrevious() {
		// movePrev wraps from the first video to the last.
		Playlist.movePrev();
		startPlayback(0);
	}

	/**
	 * The result tells onError whether the error was handled; it is false when there is nothing
	 * left to play and the activity finishes.
	 */
	protected boolean playNextOrFinish() {
		if (!Playlist.hasNext()) {
			progressBar.setVisibility(ProgressBar.GONE);
			finish();
			return false;
		}
		playNext();
		return true;
	}

	/*
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Calls the overridden hide below, which also hides the title and sets the fullscreen
		// flag.
		this.mediaController.hide();
		super.finish();
		// The listener is told about the current video before reset, since after reset
		// getCurrentVideo returns null.
		final VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		final IVideo video = Playlist.getCurrentVideo();
		if (listener != null && video != null) {
			listener.onFinish(video);
		}
		// Clears the shared list and index; every later launch needs the playlist filled again.
		Playlist.reset();
	}

	/*
	 * 正常終了
	 * 
	 * @see
	 * android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media
	 * .MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The listener hears onStop for the video that just ended before the index moves on.
		final VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		final IVideo video = Playlist.getCurrentVideo();
		if (listener != null && video != null) {
			listener.onStop(this, video);
		}

		// Unlike the buttons, completion never wraps around: the last video leads to finish.
		if (Playlist.hasNext()) {
			playNext();
		} else {
			finish();
		}
	}

	TextView titleView;
	private CustomVideoView videoView;
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);

		titleView = (TextView) findViewById(R.id.core_lbl_video_title);

		videoView = (CustomVideoView) findViewById(R.id.core_videoview);
		videoView.setPlayPauseListener(this);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);

		// Hiding the controls enters fullscreen, dims the system bars and hides the title; showing
		// them reverses all three.
		mediaController = new MediaController(this) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// BACKキーを押下した場合Activityをfinishする
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					// BACK finishes the activity and is still passed on to the controller.
					finish();
				}
				return super.dispatchKeyEvent(event);
			}

			@SuppressLint("InlinedApi")
			@Override
			public void hide() {
				super.hide();
				// android 4以降
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					VideoPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
				titleView.setVisibility(View.GONE);
				// Layoutのパラメータを取得
				android.view.WindowManager.LayoutParams attrs = VideoPlayerActivity.this.getWindow()
						.getAttributes();
				// フルスクリーンの指定
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				// フルスクリーンを適用
				VideoPlayerActivity.this.getWindow().setAttributes(attrs);
			}

			@SuppressLint("InlinedApi")
			@Override
			public void show(int timeout) {
				super.show(timeout);
				// Android4.x以降
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					VideoPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(0);
				}
				titleView.setVisibility(View.VISIBLE);
				titleView.requestFocus();

				android.view.WindowManager.LayoutParams attrs = VideoPlayerActivity.this.getWindow()
						.getAttributes();
				// Clears only the fullscreen bit and leaves the other window flags as they were.
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				// フルスクリーンを解除
				VideoPlayerActivity.this.getWindow().setAttributes(attrs);
			}
		};

		// 複数ある場合
		if (Playlist.sVideos.size() > 1) {
			// MediaController takes the next handler first and the previous handler second,
			// matching playNext then playPrevious here.
			mediaController.setPrevNextListeners(new View.OnClickListener() {
				public void onClick(View v) {
					playNext();
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					playPrevious();
				}
			});
		}

		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(this);
		// getInt returns 0 when the key is absent; the key matches the one written in
		// onSaveInstanceState.
		position = 0;
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("videoPosition");
		}

		VideoPlayPauseListener playpauselistener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (playpauselistener != null) {
			// The listener's one-time setup runs after the views and the controller are wired.
			playpauselistener.initalize(this);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer
	 * , int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return playNextOrFinish();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android
	 * .view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After finishing, the item is still passed on to the superclass.
			this.finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer
	 * )
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the loading indicator shown by startPlayback once the media is ready.
		progressBar.setVisibility(ProgressBar.GONE);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android
	 * .os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is taken only while playing; when paused, the last captured value is kept,
		// for example 42000 ms from an earlier stop.
		if (this.videoView != null && videoView.isPlaying()) {
			position = videoView.getCurrentPosition();
		}
		outState.putInt("videoPosition", this.position);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (this.videoView != null) {
			// Resumes from position: 0 on a fresh launch, or the value captured in onStop or
			// restored from the saved state.
			startPlayback(this.position);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping here releases playback; onStart then builds it again from position.
		if (this.videoView != null && videoView.isPlaying()) {
			position = videoView.getCurrentPosition();
			videoView.stopPlayback();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.brimeno.android.widget.CustomVideoView.PlayPauseListener#onVideoPause()
	 */
	@Override
	public void onVideoPause() {
		// Forwards the view's pause event to the listener together with the current video, when
		// both exist.
		IVideo video = Playlist.getCurrentVideo();
		VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (video != null && listener != null) {
			listener.onVideoPause(this, video);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.brimeno.android.widget.CustomVideoView.PlayPauseListener#onVideoPlay()
	 */
	@Override
	public void onVideoPlay() {
		IVideo video = Playlist.getCurrentVideo();
		VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (video != null && listener != null) {
			listener.onVideoPlay(this, video);
		}
	}

	/**
	 * Static, so it is shared by every instance of this activity and stays set after the activity
	 * finishes.
	 */
	private static VideoPlayPauseListener listener;
	public static VideoPlayPauseListener getVideoPlayPauseListener() {
		return listener;
	}
	public static void setVideoPlayPauseListener(VideoPlayPauseListener listener) {
		VideoPlayerActivity.listener = listener;
	}

	public static class Playlist {
		/**
		 * Index into sVideos; getCurrentVideo treats any value outside the list as no video.
		 */
		public static int sCurrentIndex = 0;
		/**
		 * Raw list whose elements getCurrentVideo casts to IVideo, so only IVideo objects may be
		 * added.
		 */
		public static ArrayList sVideos = new ArrayList();

		/** 現在のIVideoを返す */
		public static IVideo getCurrentVideo() {
			if (sCurrentIndex >= 0 && sCurrentIndex < sVideos.size()) {
				return (IVideo) sVideos.get(sCurrentIndex);
			}

			return null;
		}

		/** 次のファイルがあるか */
		public static boolean hasNext() {
			// With an empty list this is 0 < -1, i.e. false; with 3 videos it is true for indexes
			// 0 and 1.
			return sCurrentIndex < sVideos.size() - 1;
		}

		public static boolean isLocalVideo(IVideo video) {
			if (video == null) {
				return false;
			}
			String url = video.getUrl();
			if (url != null) {
				if (url.startsWith("/") || url.startsWith("file://")
						|| url.startsWith("content://")) {
					return true;
				}
			}
			return false;
		}

		public static boolean isCurrentLocalVideo() {
			return isLocalVideo(getCurrentVideo());
		}

		/** 次のIVideoに移動 */
		public static void moveNext() {
			// With 3 videos index 2 wraps to 0; with an empty list the index becomes 0, still out
			// of range.
			if (sCurrentIndex < sVideos.size() - 1) {
				sCurrentIndex++;
			} else {
				sCurrentIndex = 0;
			}
		}

		/** 前のIVideoに移動 */
		public static void movePrev() {
			// At index 0 the index wraps to size-1; an empty list gives -1, which getCurrentVideo
			// maps to null.
			if (sCurrentIndex > 0) {
				sCurrentIndex--;
			} else {
				sCurrentIndex = sVideos.size() - 1;
			}
		}

		/** 初期化 */
		public static void reset() {
			sCurrentIndex = 0;
			sVideos.clear();
		}
	}

	/**
	 * Hooks around playback set through setVideoPlayPauseListener; prepareStart's return value
	 * decides whether startPlayback plays at once or waits for the VideoPreparedListener callback.
	 */
	public interface VideoPlayPauseListener {
		void initalize(VideoPlayerActivity activity);
		void onVideoPlay(VideoPlayerActivity activity, IVideo video);
		void onVideoPause(VideoPlayerActivity activity, IVideo video);
		void onFinish(IVideo video);
		void onStop(VideoPlayerActivity activity, IVideo video);

		/*
		 * 再生開始前に実行される処理。
		 * 
		 * @return true ... すぐに再生を開始する false ... 再生を開始しない
		 */
		boolean prepareStart(VideoPlayerActivity activity, IVideo video,
				VideoPreparedListener listener);

	}

	/**
	 * Callback passed to prepareStart: onPrepared plays the video with the URL given, onError
	 * moves to the next video or finishes.
	 */
	public interface VideoPreparedListener {
		void onPrepared(String url);

		void onError(String url);
	}
}
