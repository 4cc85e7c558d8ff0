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
import com.brimeno.android.widget.CustomVideoView$PlayPauseListener;

/**
 * Plays the static Playlist in order. Playback hooks go to a listener kept in a static field,
 * which is read again on each event.
 */
public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, CustomVideoView$PlayPauseListener {

	private ProgressBar progressBar;
	/**
	 * Playback position in ms. It is captured in onStop (and in onSaveInstanceState, which older
	 * platforms call before onStop), saved as videoPosition and used by onStart.
	 */
	private int position = 0;
	private MediaController mediaController;

	protected void playNext() {
		// 次へ
		VideoPlayerActivity$Playlist.moveNext();
		startPlayback(0);
	}

	/**
	 * A null entry (empty list or index out of range) closes the player. If a listener is set and
	 * prepareStart returns false, playback waits for its callback, which may replace the URL
	 * first.
	 */
	protected void startPlayback(final int startPosition) {
		final IVideo video = VideoPlayerActivity$Playlist.getCurrentVideo();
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

		VideoPlayerActivity$VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		// With no listener, or when prepareStart returns true, the video plays straight away.
		if (listener == null || listener.prepareStart(this, video,
				new VideoPlayerActivity$VideoPreparedListener() {
					@Override
					public void onError(String url) {
						playNextOrFinish();
					}

					@Override
					public void onPrepared(String url) {
						video.setUrl(url);
						playVideo(video, startPosition);
					}
				})) {
			playVideo(video, startPosition);
		}

	}

	protected void playVideo(IVideo video, int pos) {
		videoView.setVideoURI(Uri.parse(video.getUrl()));
		// The seek comes before start, so a restored position resumes there; 0 plays from the
		// beginning.
		videoView.seekTo(pos);
		videoView.start();
	}

	// 前へ
	protected void playPrevious() {
		VideoPlayerActivity$Playlist.movePrev();
		startPlayback(0);
	}

	/**
	 * At the last entry it closes the player and returns false; otherwise it advances and returns
	 * true.
	 */
	protected boolean playNextOrFinish() {
		if (!VideoPlayerActivity$Playlist.hasNext()) {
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
		// The listener hears about the current video before reset clears the playlist. After reset
		// getCurrentVideo returns null, so this order matters.
		this.mediaController.hide();
		super.finish();
		final VideoPlayerActivity$VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		final IVideo video = VideoPlayerActivity$Playlist.getCurrentVideo();
		if (listener != null && video != null) {
			listener.onFinish(video);
		}
		VideoPlayerActivity$Playlist.reset();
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
		final VideoPlayerActivity$VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		final IVideo video = VideoPlayerActivity$Playlist.getCurrentVideo();
		if (listener != null && video != null) {
			listener.onStop(this, video);
		}

		// hasNext is checked first, so the wrap-around in moveNext never loops the list here.
		if (VideoPlayerActivity$Playlist.hasNext()) {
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

		mediaController = new MediaController(this) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// BACKキーを押下した場合Activityをfinishする
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return super.dispatchKeyEvent(event);
			}

			@SuppressLint("InlinedApi")
			@Override
			public void hide() {
				super.hide();
				// android 4以降
				if (Build.VERSION.SDK_INT >= 14) {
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
			public void show(int progressBar) {
				super.show(progressBar);
				// Android4.x以降
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					VideoPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(0);
				}
				titleView.setVisibility(View.VISIBLE);
				titleView.requestFocus();

				android.view.WindowManager.LayoutParams attrs = VideoPlayerActivity.this.getWindow()
						.getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				// フルスクリーンを解除
				VideoPlayerActivity.this.getWindow().setAttributes(attrs);
			}
		};

		// 複数ある場合
		if (VideoPlayerActivity$Playlist.sVideos.size() > 1) {
			// The first listener is for next and the second for previous, matching the parameter
			// order.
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
		position = 0;
		// Without a saved state the position stays 0.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("videoPosition");
		}

		VideoPlayerActivity$VideoPlayPauseListener playpauselistener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (playpauselistener != null) {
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
		// True tells MediaPlayer the error is handled. False, returned at the end of the list,
		// lets it go on to call onCompletion.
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
		// Playback starts here rather than in onCreate, so returning from the background resumes
		// at the saved position.
		if (this.videoView != null) {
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
		// The position is only captured while playing. A paused video keeps the earlier value.
		if (this.videoView != null && videoView.isPlaying()) {
			position = videoView.getCurrentPosition();
			videoView.stopPlayback();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.brimeno.android.widget.CustomVideoView$PlayPauseListener#onVideoPause()
	 */
	@Override
	public void onVideoPause() {
		IVideo video = VideoPlayerActivity$Playlist.getCurrentVideo();
		VideoPlayerActivity$VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (video != null && listener != null) {
			listener.onVideoPause(this, video);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.brimeno.android.widget.CustomVideoView$PlayPauseListener#onVideoPlay()
	 */
	@Override
	public void onVideoPlay() {
		IVideo video = VideoPlayerActivity$Playlist.getCurrentVideo();
		VideoPlayerActivity$VideoPlayPauseListener listener = VideoPlayerActivity.getVideoPlayPauseListener();
		if (video != null && listener != null) {
			listener.onVideoPlay(this, video);
		}
	}

	/**
	 * Static and process-wide, so it must be set before the activity starts. Null disables every
	 * hook, including prepareStart.
	 */
	private static VideoPlayerActivity$VideoPlayPauseListener listener;
	public static VideoPlayerActivity$VideoPlayPauseListener getVideoPlayPauseListener() {
		return listener;
	}
	public static void setVideoPlayPauseListener(VideoPlayerActivity$VideoPlayPauseListener listener) {
		VideoPlayerActivity.listener = listener;
	};

}
