/*
 * Full-screen video player built on Vitamio. It takes a video from a VIEW intent or from the
 * shared Playlist, resolves its URL through VideoParseTask when normalizeTube says so, and chooses
 * the start position from the settings. It plays the video through VitamioVideoView with a
 * customised MediaController. Touch gestures drive seeking, volume and brightness. Track lists are
 * loaded in onPrepared or by the background subtitle search, and default tracks are then selected
 * through uiHandler. Back, home, completion, errors and playlist steps all leave through
 * savePositionAndExit, which stores the position for local videos and broadcasts player state to
 * the caller when notification was requested.
 */
package com.brimeno.zzplayer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.core.PlaylistPlayer;
import com.brimeno.zzplayer.services.VideoParseTask;
import com.brimeno.zzplayer.vo.VideoPrepairResult;
import com.brimeno.zzplayer.widget.MediaController;
import com.brimeno.zzplayer.widget.MediaController.MediaPlayerControl;
import com.brimeno.zzplayer.widget.MediaController.OnChoseListener;
import com.brimeno.zzplayer.widget.MediaController.Playlist;
import com.brimeno.zzplayer.widget.MediaController.ShowMessageListener;
import com.brimeno.zzplayer.widget.MediaController.SwitchDecoderListener;
import com.brimeno.zzplayer.widget.MediaController.SwitchScreenRotationListener;
import com.brimeno.zzplayer.widget.VitamioVideoView;
import com.brimeno.zzplayer.widget.VitamioVideoView.PlayPauseListener;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaFormat;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnTimedTextListener;
import io.vov.vitamio.MediaPlayer.TrackInfo;
import io.vov.vitamio.utils.StringUtils;

/**
 * Vitamio Player
 */
public class VitamioPlayerActivity extends Activity implements MediaController.OnHiddenListener,
  MediaController.OnShownListener, OnBufferingUpdateListener, OnCompletionListener,
  OnPreparedListener, OnErrorListener, OnInfoListener, View.OnTouchListener,
  PlayPauseListener {

 /**
  * Music volume at the start of the current gesture; -1 means no volume gesture is running, and
  * endGesture resets it to -1.
  */
 private int startVolume = -1;
 /**
  * Window brightness at the start of the current gesture; a negative value means no brightness
  * gesture is running.
  */
 private float startBrightness = -1;
 /**
  * Maximum music-stream volume, read once in onCreate, which adjustVolume uses to scale a drag
  * fraction into volume steps.
  */
 private int maxVolume;
 
 private View loadingView;
 private TextView bufferSpeedText;
 private TextView bufferPercentText;
 private TextView overlayText;
 /**
  * Receives timed-text lines from timedTextListener.
  */
 TextView subtitleText;
 private View overlayView;
 private ImageView overlayIcon;
 private ImageView overlayBar;
 private AudioManager audioManager;
 private GestureDetector gestureDetector;
 /**
  * Kept so that a later onPrepared can cancel a search still running before it starts a new one.
  */
 private VitamioPlayerActivity$SearchTimedTextTask subtitleSearchTask;
 /**
  * Kept so that startPlayback can cancel an earlier parse still running, and only the latest
  * result resumes playback.
  */
 private VideoParseTask videoParseTask;
 /**
  * Package-visible so the listener and task helper classes can reach it.
  */
 VitamioVideoView videoView;
 
 MediaController mediaController;
 /** 设置存储器 */
 SettingsConf settings;
 /** 优先使用硬件解码 */
 boolean preferHardwareDecoder;

 /** 是否正在拖动进度条 */
 boolean seekingActive = false;
 /** 垂直方向手势事件 */
 boolean verticalGestureActive = false;
 /** 是否通知会调用者 */
 private boolean notifyCaller = false;
 /** 调用者 */
 private String callerPackage = "";
 /** 是否已开始过播放 */
 private boolean restarted = false;

 /** -1:未设置 0:横屏 1:竖屏 */
 int screenRotation = -1;
 /** 字幕信息 */
 SparseArray subtitleTracks = new SparseArray(0);
 /** 音轨信息 */
 SparseArray audioTracks = new SparseArray(0);

 /** 屏幕亮度 */
 private float brightnessLevel = 0.8f;

 /** 默认音轨序号 */
 int audioTrackIndex = 0;
 /** 默认字幕序号 */
 int subtitleTrackIndex = 0;

 /**
  * 视频解析任务的处理器
  */
 private Handler parseHandler = new Handler() {

  @Override
  public void handleMessage(Message msg) {
   // The handler is created while the activity is built on the UI thread, so parse results are
   // handled there and may touch views.
   handleParseMessage(msg);
  }
 };

 private ShowMessageListener showMessageListener = new ShowMessageListener() {

  @Override
  public void showMessage(String msg) {
   VitamioPlayerActivity.this.showMessage(msg);
  }
 };

 private SwitchDecoderListener switchDecoderListener = new SwitchDecoderListener() {

  @Override
  public void switchDecoder(IVideo video, boolean useHardDecoder) {
   VitamioPlayerActivity.this.switchDecoder(video, useHardDecoder);
  }
 };

 private SwitchScreenRotationListener rotationListener = new SwitchScreenRotationListener() {

  @Override
  public void switchRotation() {
   // Toggles between landscape and portrait; from the unset value -1 it goes to landscape.
   if (screenRotation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    screenRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
   else
    screenRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
   if (mediaController != null)
    mediaController.hide();
   setRequestedOrientation(screenRotation);
  }
 };

 private OnTimedTextListener timedTextListener = new OnTimedTextListener() {
  @Override
  public void onTimedText(String text) {
   subtitleText.setText(text);
  }

  // Only text subtitles are shown; bitmap subtitle frames are ignored.
  @Override
  public void onTimedTextUpdate(byte[] pixels, int width, int height) {
  }
 };

 /**
  * Sets the music volume to the gesture-start volume plus percent of the maximum, clamped to
  * 0..maxVolume, and sizes the overlay bar to match. Example: with maxVolume 15, a start of 5 and
  * percent 0.2, the index is 3 + 5 = 8 and the bar gets 8/15 of the progress bar's width.
  */
 void adjustVolume(float percent) {
  // The first call of a gesture records the base volume and shows the volume overlay.
  if (startVolume == -1) {
   startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
   if (startVolume < 0) startVolume = 0;
   overlayIcon.setImageResource(R.drawable.ic_volume);
   overlayView.setVisibility(View.VISIBLE);
  }

  int index = (int) (maxVolume * percent) + startVolume;
  if (index > maxVolume) index = maxVolume;
  else if (index < 0) index = 0;

  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
  ViewGroup.LayoutParams lp = overlayBar.getLayoutParams();
  // Multiplying before dividing keeps integer division from truncating the width to 0.
  lp.width =
    index * findViewById(R.id.mediacontroller_progress).getLayoutParams().width
      / maxVolume;
  overlayBar.setLayoutParams(lp);
 }

 /**
  * Sets window brightness to the gesture-start brightness plus percent, clamped to 0.01..1.0, and
  * keeps the result in brightnessLevel for onPrepared and saved state. Example: a start of 0.5 and
  * percent 0.3 give 0.8, and the bar gets 80% of the progress bar's width.
  */
 void adjustBrightness(float percent) {
  if (startBrightness < 0) {
   startBrightness = getWindow().getAttributes().screenBrightness;
   // The window's default brightness is negative, so any value of 0 or less starts the gesture
   // from 0.5.
   if (startBrightness <= 0.00f) startBrightness = 0.50f;
   if (startBrightness < 0.01f) startBrightness = 0.01f;
   overlayIcon.setImageResource(R.drawable.ic_brightness);
   overlayView.setVisibility(View.VISIBLE);
  }
  WindowManager.LayoutParams lpa = getWindow().getAttributes();
  lpa.screenBrightness = startBrightness + percent;
  if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
  else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
  brightnessLevel = lpa.screenBrightness;
  getWindow().setAttributes(lpa);

  ViewGroup.LayoutParams lp = overlayBar.getLayoutParams();
  lp.width =
    (int) (lpa.screenBrightness * findViewById(
      R.id.mediacontroller_progress).getLayoutParams().width);
  overlayBar.setLayoutParams(lp);
 }

 /**
  * 结束手势
  */
 private void endGesture() {
  // Resetting both to -1 makes the next gesture read the current volume and brightness again as
  // its base.
  startVolume = -1;
  startBrightness = -1f;
  if (seekingActive) {
   seekingActive = false;
   // hideSubtitleMessage also ends the controller's seek through seekNextEnd.
   hideSubtitleMessage();
  } else if (verticalGestureActive) {
   verticalGestureActive = false;
  }
  // Removing earlier messages first leaves one pending hide, 500 ms after the last gesture ended.
  uiHandler.removeMessages(HIDE_OVERLAY);
  uiHandler.sendEmptyMessageDelayed(HIDE_OVERLAY, 500);
 }

 /**
  * 初始化播放控制器
  */
 protected void initMediaController() {
  // The back key pressed inside the controller saves the position and exits, and the event is
  // still passed on to the controller.
  mediaController = new MediaController(this) {
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
     long position = VitamioPlayerActivity.this.videoView.getCurrentPosition();
     savePositionAndExit(position, false);
    }

    return super.dispatchKeyEvent(event);
   }
  };

  mediaController.setShowMessageListener(showMessageListener);
  mediaController.setSwitchDecoderListener(switchDecoderListener);
  mediaController.setSwitchScreenRotationListener(rotationListener);
  mediaController.setOnShownListener(this);
  mediaController.setOnHiddenListener(this);
  // Previous and next buttons are wired only when the Playlist reports that the video belongs to a
  // playlist.
  if (Playlist.isPlaylist()) {
   mediaController.setPrevNextListeners(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     playPrevious();
    }
   }, new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     playNext();
    }
   });
  }
 }

 /**
  *     进度条拖动
  *  
  */
 protected void seekWhileDragging(float percent) {
  // The first drag step of a seek starts the controller's seek and shows the target-time text;
  // later steps only update the position.
  if (!seekingActive) {
   seekingActive = true;
   mediaController.seekNextBegin();
   overlayText.setVisibility(View.VISIBLE);
  }

  long pos = mediaController.seekNext(percent);
  // A negative result means there is no target time to show.
  if (pos >= 0) overlayText.setText(StringUtils.generateTime(pos));
 }

 /**
  * 发布播放器的状态
  */
 protected void broadcastPlayerState(int state, long position) {
  // Nothing is sent unless the starting intent set EXTRA_NOTIFY.
  if (notifyCaller) {
   Intent intent =
     new Intent("com.brimeno.android.ACTION_VIDEO_PLAYER");
   intent.putExtra("com.brimeno.android.EXTRA_CALLER", callerPackage);
   intent.putExtra("com.brimeno.android.EXTRA_FLAGS", state);
   // The process id lets the receiver tell which player process sent the state.
   intent.putExtra("com.brimeno.android.EXTRA_PID", Process.myPid());
   intent.putExtra("com.brimeno.android.EXTRA_POSITION", position);

   sendBroadcast(intent);
  }
 }

 /**
  * 开始视频播放
  */
 protected void startPlayback(long seekMsec) {
  IVideo video = Playlist.getCurrentVideo();
  // With no current video the activity exits at once.
  if (video == null) {
   savePositionAndExit(0, false);
   return;
  }

  loadingView.setVisibility(View.VISIBLE);
  // 确定视频标题
  String title = video.getTitle();
  setTitle(title);
  mediaController.setVideoTitle(title);

  // 判断是否需要解析视频
  String url = VideoParseTask.normalizeTube(video.getUrl());
  // A non-empty normalized URL means the address has to be resolved first. The parse task is
  // handed parseHandler, and its VIDEO_PREPARED message continues playback in handleParseMessage
  // instead of here.
  if (!TextUtils.isEmpty(url)) {
   // Cancels an earlier parse that is still running, so only the newest request leads to playback.
   if (videoParseTask != null && !videoParseTask.isCancelled())
    videoParseTask.cancel(true);

   videoParseTask = new VideoParseTask(seekMsec);
   videoParseTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, this, parseHandler, video);
   return;
  }

  restorePlayPosition(video, seekMsec);
 }

 /**
  * 保存并退出播放
  */
 @SuppressWarnings("deprecation")
 protected void savePositionAndExit(long position, boolean completed) {
  // The current video is read before Playlist.reset so that its position can still be saved.
  if (mediaController != null) mediaController.hide();
  IVideo video = Playlist.getCurrentVideo();
  Playlist.reset();
  if (Playlist.isLocalVideo(video)) {
   // A position at or past the duration is saved as 0, so the next open starts from the beginning.
   if (position >= videoView.getDuration()) position = 0;
   video.setPosition(position);
   // The task stores the position, then finishes the activity and broadcasts.
   new VitamioPlayerActivity$UpdatePlayPositionTask(this, completed).executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, video);
  } else {
   // Videos that are not local keep no stored position; the activity only finishes and broadcasts.
   finish();

   if (completed) broadcastPlayerState(PlaylistPlayer.STATE_COMPLETED, position);
   else broadcastPlayerState(2, position);
  }
 }

 /**
  * Builds a Video from the intent's URI and extras, makes it the Playlist's current video, records
  * the playlist and first flags, and sets up the controller. It does not start playback itself.
  */
 protected void playFromIntent(Intent intent) {
  Uri uri = intent.getData();
  if (uri == null) {
   savePositionAndExit(0, false);
   return;
  }

  String title = intent.getStringExtra("com.brimeno.android.EXTRA_TITLE");
  // The title falls back to the URI's last path segment, then to the whole URI: .../clips/a.mp4
  // gives a.mp4.
  if (TextUtils.isEmpty(title)) title = uri.getLastPathSegment();
  if (TextUtils.isEmpty(title)) title = uri.toString();

  long position = intent.getLongExtra("com.brimeno.android.EXTRA_POSITION", 0);
  IVideo video = new Video();

  video.setTitle(title);
  video.setPosition(position);
  video.setUrl(uri.toString());
  Playlist.setCurrentVideo(video);
  boolean isPlaylist = intent.getBooleanExtra("com.brimeno.android.EXTRA_ISPLAYLIST", false);
  boolean first = intent.getBooleanExtra("com.brimeno.android.EXTRA_ISFIRST", false);
  Playlist.setPlaylist(isPlaylist);
  Playlist.setFirst(first);
  initMediaController();
  videoView.setMediaController(mediaController);
  // onHidden applies the low-profile and full-screen window state from the start.
  onHidden();
 }

 /** 视频解析完成 */
 private static final int VIDEO_PREPARED = R.id.msg_video_prepared;

 /**
  * An error string in the result ends playback through handleError; otherwise the resolved video
  * plays from the seek position the parse task was given.
  */
 protected void handleParseMessage(Message msg) {
  switch (msg.what) {
   case VIDEO_PREPARED:
    VideoPrepairResult result = (VideoPrepairResult) msg.obj;
    if (!TextUtils.isEmpty(result.mError)) {
     handleError();
    } else {
     restorePlayPosition(result.mVideo, result.mSeekMsec);
    }
   break;
  }
 }

 /**
  * 还原播放位置
  */
 @SuppressWarnings("deprecation")
 @SuppressLint("InflateParams")
 protected void restorePlayPosition(final IVideo video, long seekMsec) {
  // An explicit seek, such as the resume position passed on a restart, takes priority over the
  // saved position and the restore setting.
  if (seekMsec > 0) {
   playVideo(video, seekMsec);
   return;
  }

  final long position = video.getPosition();
  // A saved position below 1 ms leaves nothing to restore.
  if (position < 1) {
   playVideo(video, position);
   return;
  }

  // The setting decides: "yes" resumes, "no" starts from 0, "first" resumes only when the
  // Playlist's first flag is set, "ask" shows a dialog, and any other value resumes.
  String restorePos = settings.getRestorePos();
  if ("yes".equals(restorePos)) {
   playVideo(video, position);
  } else if ("no".equals(restorePos)) {
   playVideo(video, 0);
  } else if ("first".equals(restorePos)) {
   if (Playlist.isFirst()) playVideo(video, position);
   else playVideo(video, 0);
  } else if ("ask".equals(restorePos)) {
   ViewGroup root = (ViewGroup) getWindow().getDecorView();
   View contentView =
     LayoutInflater.from(this).inflate(R.layout.dialog_common, root,
       false);
   final CheckBox box = (CheckBox) contentView.findViewById(android.R.id.checkbox);

   new AlertDialog.Builder(this)
   .setTitle(video.getTitle())
   .setView(contentView)
   .setCancelable(true)
   .setOnCancelListener(new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
     // Cancelling the dialog leaves the player and keeps the saved position.
     savePositionAndExit(video.getPosition(), false);
    }
   })
   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
     // When the checkbox is ticked, the answer becomes the stored setting, so later videos skip
     // the dialog.
     if (box.isChecked()) {
      SettingsConf settings = new SettingsConf(getApplicationContext());
      settings.setRestorePos("yes");
     }

     dialog.dismiss();
     playVideo(video, position);
    }
   })
   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
     if (box.isChecked()) {
      SettingsConf settings = new SettingsConf(getApplicationContext());
      settings.setRestorePos("no");
     }

     dialog.dismiss();
     playVideo(video, 0);
    }
   })
   .create()
   .show();
  } else {
   playVideo(video, position);
  }
 }

 /**
  * 切换解码器
  */
 protected void switchDecoder(IVideo video, boolean useHardDecoder) {
  // The position is captured before stopping so that playback restarts at the same point.
  long position = videoView.getCurrentPosition();
  if (videoView.isInPlaybackState()) videoView.stopPlayback();
  if (mediaController != null) mediaController.hide();

  preferHardwareDecoder = !useHardDecoder;
  playVideo(video, position);
 }

 /**
  * 载入音轨和字幕信息
  */
 protected void loadTrackLists(MediaPlayer mp) {
  // Rebuilds audioTracks and subtitleTracks from the player's track info. Each array is keyed by
  // the player's track number, so keyAt(i) gives a value that selectTrack accepts. Embedded
  // timed-text tracks are added first, then external subtitle tracks.
  audioTracks = new SparseArray(0);
  subtitleTracks = new SparseArray(0);

  TrackInfo[] infoList = mp.getTrackInfo();
  SparseArray<MediaFormat> subtitlesInner = new SparseArray<MediaFormat>(0);
  SparseArray<MediaFormat> subtitlesExternal =
    new SparseArray<MediaFormat>(0);
  for (int i = 0; i < infoList.length; ++i) {
   TrackInfo info = infoList[i];
   int type = info.getTrackType();
   // If several entries share a type, the last one wins.
   if (type == MediaPlayer.MEDIA_TRACK_TYPE_AUDIO)
    audioTracks = info.getTrackInfoArray();
   else if (type == MediaPlayer.MEDIA_TRACK_TYPE_TIMEDTEXT)
    subtitlesInner = info.getTrackInfoArray();
   else if (type == MediaPlayer.MEDIA_TRACK_TYPE_SUBTITLE)
    subtitlesExternal = info.getTrackInfoArray();
  }

  subtitleTracks = new SparseArray();
  for (int i = 0; i < subtitlesInner.size(); ++i) {
   int index = subtitlesInner.keyAt(i);
   MediaFormat format = subtitlesInner.get(index);
   subtitleTracks.append(index, format);
  }

  for (int i = 0; i < subtitlesExternal.size(); ++i) {
   int index = subtitlesExternal.keyAt(i);
   MediaFormat format = subtitlesExternal.get(index);
   subtitleTracks.append(index, format);
  }
 }

 /**
  * Shows the text for 2 seconds; a new message restarts that timer.
  */
 protected void showMessage(String msg) {
  overlayText.setText(msg);
  overlayText.setVisibility(View.VISIBLE);
  uiHandler.removeMessages(HIDE_OVERLAY_TEXT);
  uiHandler.sendEmptyMessageDelayed(HIDE_OVERLAY_TEXT, 2000);
 }

 /**
  * Exits the player and tells the caller to move to the next item; this activity does not play
  * that item.
  */
 protected void playNext() {
  savePositionAndExit(0, false);
  broadcastPlayerState(PlaylistPlayer.STATE_NEXT, 0);
 }

 /**
  * 隐藏音量/亮度覆盖层
  */
 private static final int HIDE_OVERLAY      = R.id.msg_hide_overlay;
 // 隐藏 OverlayText 覆盖文字
 private static final int HIDE_OVERLAY_TEXT = R.id.msg_hide_overlay_text;
 // 选择默认音轨和字幕
 static final int SELECT_TRACKS     = R.id.msg_select_tracks;
 /**
  * 系统消息处理
  */
 Handler uiHandler = new Handler() {
  @SuppressWarnings("deprecation")
  @Override
  public void handleMessage(Message msg) {
   switch (msg.what) {
   case HIDE_OVERLAY:
    overlayView.setVisibility(View.GONE);
    break;
   case HIDE_OVERLAY_TEXT:
    overlayText.setVisibility(View.GONE);
    break;
   // Posted by the subtitle search task once the track lists are ready.
   case SELECT_TRACKS:

    MediaPlayer player = videoView.getMediaPlayer();
    // Skipped when the view has no player at that moment.
    if (player != null) selectDefaultTracks(player);
    break;
   }
  }
 };

 /**
  * Stops any current playback, sets the decoder and a new hardware-failure listener for this
  * video, loads the URI, requests the seek and starts playback.
  */
 protected void playVideo(IVideo video, long seekMsec) {
  if (videoView.isInPlaybackState()) videoView.stopPlayback();

  Uri uri = Uri.parse(video.getUrl());
  videoView.setHardwareDecoder(preferHardwareDecoder);
  // A new listener on each call makes a fallback replay the video that actually failed.
  videoView.setOnHWrenderFailedListener(new VitamioPlayerActivity$HWrenderFailedListenerWrapper(this, video));
  videoView.setVideoURI(uri);
  mediaController.setVideoTitle(video.getTitle());
  // The seek is requested before start; a value of 0 or less plays from the beginning.
  if (seekMsec > 0) videoView.seekTo(seekMsec);

  videoView.start();
  mediaController.show();
 }

 /**
  * Applies the remembered audioTrackIndex and subtitleTrackIndex. These are positions in the
  * SparseArrays, not player track numbers, and values out of range are reset to 0.
  */
 protected void selectDefaultTracks(final MediaPlayer player) {
  if (audioTracks.size() > 0) {
   if (audioTrackIndex < 0 || audioTrackIndex >= audioTracks.size())
    audioTrackIndex = 0;

   // List position 0 is left to the player's own choice, so only other audio tracks are selected
   // explicitly.
   if (audioTrackIndex > 0) {
    int index = audioTracks.keyAt(audioTrackIndex);
    player.selectTrack(index);
   }

   // The controller's audio-track chooser is wired only when audio tracks exist.
   mediaController.setChoseAudioTrackListener(new OnChoseListener() {
    @Override
    public void chose(MediaPlayerControl video) {
     showAudioTrackDialog(player);
    }
   });
  }

  if (subtitleTracks.size() > 0) {
   player.setTimedTextShown(true);
   player.setTimedTextEncoding(null);
   player.setOnTimedTextListener(timedTextListener);

   if (subtitleTrackIndex < 0 || subtitleTrackIndex >= subtitleTracks.size())
    subtitleTrackIndex = 0;

   // Unlike audio, the subtitle at list position 0 is selected explicitly as well.
   int index = subtitleTracks.keyAt(subtitleTrackIndex);
   player.selectTrack(index);

   mediaController.setChoseSubtitleListener(new OnChoseListener() {
    @Override
    public void chose(MediaPlayerControl video) {
     showSubtitleTrackDialog(player);
    }
   });
  }
 }

 /**
  * Exits the player and tells the caller to move to the previous item.
  */
 protected void playPrevious() {
  savePositionAndExit(0, false);
  broadcastPlayerState(PlaylistPlayer.STATE_PREVIOUS, 0);
 }

 /**
  * Lists audio tracks as "title - LANG", using the unknown-track label when the title is empty. A
  * track whose format is missing is shown as the unknown label plus its 1-based number. Example:
  * an empty title with language "eng" gives "<unknown label> - ENG".
  */
 protected void showAudioTrackDialog(final MediaPlayer player) {
  String[] items = new String[audioTracks.size()];
  for (int i = 0; i < items.length; ++i) {
   final int index = audioTracks.keyAt(i);
   final MediaFormat format = (MediaFormat) audioTracks.get(index);

   StringBuilder sb = new StringBuilder();
   if (format != null) {
    String title = format.getString("title");
    if (!TextUtils.isEmpty(title)) sb.append(title);

    if (sb.length() < 1) {
     sb.append(getString(R.string.unknown_audio_track));
    }

    String lang = format.getString("language");
    if (!TextUtils.isEmpty(lang))
     sb.append(" - ").append(lang.toUpperCase());
   }
   if (sb.length() < 1) sb.append(getString(R.string.unknown_audio_track) + " " + (i + 1));

   items[i] = sb.toString();
  }

  // The player's current track number is mapped back to its list position, so that entry shows as
  // checked.
  audioTrackIndex = audioTracks.indexOfKey(player.getAudioTrack());
  if (audioTrackIndex < 0) audioTrackIndex = 0;
  // Keeps the controller visible for an hour while the dialog is open; picking an item or
  // cancelling hides it and resumes playback.
  mediaController.show(3600000);
  new AlertDialog.Builder(this)
  .setTitle(R.string.audio_track)
  .setCancelable(true)
  .setSingleChoiceItems(items, audioTrackIndex, new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    if (which < audioTracks.size()) {
     final int index = audioTracks.keyAt(which);
     player.selectTrack(index);
     // Reads back the track the player is actually using and stores its list position.
     audioTrackIndex = player.getAudioTrack();
     audioTrackIndex = audioTracks.indexOfKey(audioTrackIndex);
    }
    mediaController.hide();
    videoView.start();
   }
  })
  .setOnCancelListener(new DialogInterface.OnCancelListener() {
   @Override
   public void onCancel(DialogInterface dialog) {
    mediaController.hide();
    videoView.start();
   }
  })
  .show();
 }

 /**
  * Works like showAudioTrackDialog, over subtitleTracks and the player's timed-text track.
  */
 protected void showSubtitleTrackDialog(final MediaPlayer player) {
  String[] items = new String[subtitleTracks.size()];
  for (int i = 0; i < items.length; ++i) {
   final int index = subtitleTracks.keyAt(i);
   final MediaFormat format = (MediaFormat) subtitleTracks.get(index);

   StringBuilder sb = new StringBuilder();
   if (format != null) {
    String title = format.getString("title");
    if (!TextUtils.isEmpty(title)) sb.append(title);
    if (sb.length() < 1) sb.append(getString(R.string.unknown_subtitle_track));

    String lang = format.getString("language");
    if (!TextUtils.isEmpty(lang))
     sb.append(" - ").append(lang.toUpperCase());
   }
   if (sb.length() < 1) sb.append(getString(R.string.unknown_subtitle_track) + " " + (i + 1));

   items[i] = sb.toString();
  }

  // Maps the active timed-text track back to a list position; if it is not found, the first entry
  // is shown as checked.
  subtitleTrackIndex = subtitleTracks.indexOfKey(player.getTimedTextTrack());
  if (subtitleTrackIndex < 0) subtitleTrackIndex = 0;
  mediaController.show(3600000);
  new AlertDialog.Builder(this)
  .setTitle(R.string.subtitle_track)
  .setCancelable(true)
  .setSingleChoiceItems(items, subtitleTrackIndex,
    new DialogInterface.OnClickListener() {
   @Override
   public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();

    if (which < subtitleTracks.size()) {
     final int index = subtitleTracks.keyAt(which);
     player.selectTrack(index);
     subtitleTrackIndex = player.getTimedTextTrack();
     subtitleTrackIndex = subtitleTracks.indexOfKey(subtitleTrackIndex);
    }
    mediaController.hide();
    videoView.start();
   }
  })
  .setOnCancelListener(new DialogInterface.OnCancelListener() {
   @Override
   public void onCancel(DialogInterface dialog) {
    mediaController.hide();
    videoView.start();
   }
  }).show();
 }

 /**
  * 错误处理
  */
 protected boolean handleError() {
  // Returning true tells the player that the error was handled.
  savePositionAndExit(0, false);
  broadcastPlayerState(PlaylistPlayer.STATE_ERROR, 0);
  return true;
 }

 /**
  * Ends the drag-seek overlay; seekNextEnd lets the controller finish the seek.
  */
 protected void hideSubtitleMessage() {
  overlayText.setVisibility(View.GONE);
  overlayText.setText("");
  mediaController.seekNextEnd();
 }

 /**
  * 停止播放并结束
  */
 @Override
 public void finish() {
  // Guarded because onCreate returns before videoView is set when the Vitamio library check fails.
  if (videoView != null) {
   if (videoView.isInPlaybackState())
    videoView.stopPlayback();
  }
  super.finish();
 }

 @Override
 public void onBackPressed() {
  // super is not called here; savePositionAndExit does the finishing.
  long position = videoView.getCurrentPosition();
  savePositionAndExit(position, false);
 }

 @SuppressWarnings("deprecation")
 @Override
 public void onBufferingUpdate(MediaPlayer mp, int percent) {
  bufferPercentText.setText(percent + "%");
 }

 @Override
 public void onCompletion(MediaPlayer mp) {
  // Saves position 0 and marks the exit as completed.
  savePositionAndExit(0, true);
 }

 @Override
 public void onConfigurationChanged(Configuration newConfig) {
  if (videoView != null) {
   // Re-fits the video to the new screen with the controller's current layout type.
   videoView.setVideoLayout(mediaController.getVideoLayoutType(), 0);
  }

  super.onConfigurationChanged(newConfig);
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  // 检测 Vitamio 库
  if (!LibsChecker.checkVitamioLibs(this, -1)) return;

  // Reached only after LibsChecker reports that the Vitamio libraries are ready.
  setContentView(R.layout.video_player);

  videoView = (VitamioVideoView) findViewById(R.id.surface);
  loadingView = findViewById(android.R.id.progress);
  bufferSpeedText = (TextView) findViewById(R.id.buffer_speed);
  bufferPercentText = (TextView) findViewById(R.id.buffer_percent);
  overlayText = (TextView) findViewById(R.id.overlay_text);
  subtitleText = (TextView) findViewById(R.id.subtitle_text);
  overlayView = findViewById(R.id.overlay_view);
  overlayIcon = (ImageView) findViewById(R.id.overlay_icon);
  overlayBar = (ImageView) findViewById(R.id.overlay_bar);

  audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
  maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

  videoView.setPlayPauseListener(this);
  videoView.setOnInfoListener(this);
  videoView.setOnErrorListener(this);
  videoView.setOnCompletionListener(this);
  videoView.setOnPreparedListener(this);
  videoView.setOnBufferingUpdateListener(this);
  loadingView.setOnTouchListener(this);

  settings = new SettingsConf(getApplicationContext());
  preferHardwareDecoder = settings.isPreferHW();
  videoView.setVideoChroma("RGBA_888".equals(settings.getVideoChrome()) ?
    1 : 0);
  gestureDetector = new GestureDetector(this, new VitamioPlayerActivity$MyGestureListener(this));

  Intent intent = getIntent();
  // The caller's notify flag and package decide whether broadcastPlayerState sends anything and
  // whom it names.
  notifyCaller = intent.getBooleanExtra("com.brimeno.android.EXTRA_NOTIFY", false);
  callerPackage = intent.getStringExtra("com.brimeno.android.EXTRA_CALLER");

  // 恢复保存的状态
  if (savedInstanceState != null) {
   // After recreation, the rotation and the controller settings come back from the bundle written
   // by onSaveInstanceState, while the video comes from Playlist.
   screenRotation = savedInstanceState.getInt("EXTRA_SCREEN_ROTATION", -1);
   IVideo video = Playlist.getCurrentVideo();
   if (video != null) {
    preferHardwareDecoder = savedInstanceState.getBoolean("EXTRA_PREFERHW", false);

    initMediaController();
    videoView.setMediaController(mediaController);
    mediaController.setAudioAmplify(savedInstanceState.getFloat("EXTRA_AUDIO_AMPLIFY",
      1.0f));
    mediaController.setPlaySpeed(savedInstanceState.getFloat("EXTRA_PLAYBACK_SPEED", 1.0f));
    brightnessLevel = savedInstanceState.getFloat("EXTRA_SCREEN_BRIGHTNESS", 0.8f);
    audioTrackIndex = savedInstanceState.getInt("EXTRA_AUDIO_TRACK", 0);
    subtitleTrackIndex = savedInstanceState.getInt("EXTRA_SUBTITLE_TRACK", 0);
    onHidden();
   }
  } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
   // Broadcasts code 1 to the caller before the video is set up.
   broadcastPlayerState(1, 0);
   playFromIntent(intent);
  }
 }

 @Override
 public boolean onError(MediaPlayer mp, int what, int extra) {
  return handleError();
 }

 @SuppressLint("InlinedApi")
 @Override
 public void onHidden() {
  // While the controller is hidden the system bars are dimmed, and with the status-bar setting on
  // the window also goes full screen; onShown undoes both.
  if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
  if (settings.isShowStatusBar()) {
   WindowManager.LayoutParams lp = getWindow().getAttributes();
   lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
   getWindow().setAttributes(lp);
  }
 }

 @SuppressWarnings("deprecation")
 @Override
 public boolean onInfo(MediaPlayer mp, int what, int extra) {
  // Local videos skip buffering handling, and the method returns false for them.
  if (Playlist.isLocalVideo()) return false;

  switch (what) {
  case MediaPlayer.MEDIA_INFO_BUFFERING_START:
   // Pauses only if the video is playing, so a buffering start while paused shows no loading view.
   if (videoView.isPlaying()) {
    videoView.pause();
    loadingView.setVisibility(View.VISIBLE);
    bufferSpeedText.setText("");
    bufferPercentText.setText("");
    bufferSpeedText.setVisibility(View.VISIBLE);
    bufferPercentText.setVisibility(View.VISIBLE);
   }
   break;

  case MediaPlayer.MEDIA_INFO_BUFFERING_END:
   videoView.start();
   loadingView.setVisibility(View.GONE);
   bufferSpeedText.setVisibility(View.GONE);
   bufferPercentText.setVisibility(View.GONE);
   break;

  case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
   // For this event, extra is displayed as the download rate in kb/s.
   bufferSpeedText.setText(extra + "kb/s" + "  ");
   break;
  }

  return true;
 }

 @Override
 protected void onNewIntent(Intent newIntent) {
  // Only VIEW intents replace the current video.
  if (Intent.ACTION_VIEW.equals(newIntent.getAction())) {
   playFromIntent(newIntent);
  }
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  switch (item.getItemId()) {
  case android.R.id.home:
   // The action-bar home button exits the same way back does.
   savePositionAndExit(videoView.getCurrentPosition(), false);
  break;
  }

  return super.onOptionsItemSelected(item);
 }

 @SuppressWarnings("deprecation")
 @Override
 public void onPrepared(MediaPlayer mp) {
  loadingView.setVisibility(View.GONE);
  if (Playlist.isLocalVideo()) {
   // Local files get a minimal buffer; streams get 512 KB and never use instant seeking.
   mp.setBufferSize(1);
   // Instant seeking is enabled only when the setting is on and the player is not preferring the
   // hardware decoder.
   mediaController.setInstantSeeking(settings.isInstantSeeking() &&
     !mp.isPreferHWDecoder());
  } else {
   mp.setBufferSize(512 * 1024);
   mediaController.setInstantSeeking(false);
  }

  mp.setDeinterlace(settings.isDeInterlace());
  if (mediaController != null) mediaController.syncDecoderView();

  String quality = settings.getVideoQuality();
  if ("low".equals(quality)) {
   // "low" maps to quality -16 and "high" to 16. Every other value maps to 0.
   mp.setVideoQuality(-16);
  } else if ("high".equals(quality)) {
   mp.setVideoQuality(16);
  } else {
   mp.setVideoQuality(0);
  }

  boolean isAsyncSearchLocalFile = false;
  IVideo video = null;
  // With external subtitles on and a local video, the search task loads the tracks and later posts
  // SELECT_TRACKS; otherwise the tracks are loaded and selected here.
  if (settings.isExternalSubtitle() && Playlist.isLocalVideo(video =
    Playlist.getCurrentVideo())) {
   if (subtitleSearchTask != null && !subtitleSearchTask.isCancelled()) {
    subtitleSearchTask.cancel(true);
   }
   subtitleSearchTask = new VitamioPlayerActivity$SearchTimedTextTask(this);
   subtitleSearchTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, video, mp);
   isAsyncSearchLocalFile = true;
  }

  if (!isAsyncSearchLocalFile) {
   loadTrackLists(mp);
   selectDefaultTracks(mp);
  }

  mp.setPlaybackSpeed(mediaController.getPlaySpeed());
  mp.setAudioAmplify(mediaController.getAudioAmplify());

  // The orientation is chosen from the video's shape only while it is still unset: a video taller
  // than wide goes portrait, anything else landscape. Saved state then carries it across
  // recreation.
  if (screenRotation == -1)
   if (videoView.getVideoHeight() > videoView.getVideoWidth())
    screenRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
   else
    screenRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

  setRequestedOrientation(screenRotation);
  WindowManager.LayoutParams lpa = getWindow().getAttributes();
  // Reapplies the brightness last set by a gesture or restored from saved state, which defaults to
  // 0.8.
  lpa.screenBrightness = brightnessLevel;
  getWindow().setAttributes(lpa);
 }

 @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  // These keys must match the ones read back in onCreate.
  outState.putBoolean("EXTRA_PREFERHW", preferHardwareDecoder);
  outState.putInt("EXTRA_SCREEN_ROTATION", screenRotation);
  outState.putFloat("EXTRA_PLAYBACK_SPEED",
    mediaController.getPlaySpeed());
  outState.putFloat("EXTRA_AUDIO_AMPLIFY",
    mediaController.getAudioAmplify());
  outState.putFloat("EXTRA_SCREEN_BRIGHTNESS", brightnessLevel);
  outState.putInt("EXTRA_AUDIO_TRACK", audioTrackIndex);
  outState.putInt("EXTRA_SUBTITLE_TRACK", subtitleTrackIndex);
 }

 @SuppressLint("InlinedApi")
 @Override
 public void onShown() {
  if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
             getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
         }
  if (settings.isShowStatusBar()) {
   WindowManager.LayoutParams lp = getWindow().getAttributes();
   lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
   getWindow().setAttributes(lp);
  }
 }

 @Override
 protected void onStart() {
  super.onStart();

  IVideo video = Playlist.getCurrentVideo();
  // The first start leaves the starter's position to the restore setting (restorePlayPosition);
  // a restart resumes from the position onStop recorded.
  if (video != null) startPlayback(restarted ? video.getPosition() : 0);
  else savePositionAndExit(0, false);
  restarted = true;
 }

 @Override
 protected void onStop() {
  super.onStop();

  // The position is recorded only while the video is playing; on the next onStart, the restarted
  // branch resumes from it.
  if (videoView != null && videoView.isPlaying()) {
   IVideo video = Playlist.getCurrentVideo();
   if (video != null) {
    onHidden();
    video.setPosition(videoView.getCurrentPosition());
    videoView.stopPlayback();
   }
  }
 }

 @Override
 public boolean onTouch(View v, MotionEvent event) {
  // Touches on the loading view bring up the controller and are consumed.
  boolean processed = false;
  if (mediaController != null) {
   mediaController.show();
   processed = true;
  }
  return processed;
 }

 @Override
 public boolean onTouchEvent(MotionEvent event) {
  boolean processed = false;
  if (gestureDetector.onTouchEvent(event)) return true;

  // Lifting the finger ends any seek, volume or brightness gesture and schedules the overlay to
  // hide.
  switch (event.getAction() & MotionEvent.ACTION_MASK) {
  case MotionEvent.ACTION_UP:
   endGesture();
   break;
  }

  if (!processed) processed = super.onTouchEvent(event);

  return processed;
 }

 @Override
 public void onVideoPause() {
  // Pause is reported with code 4 and play with code 3, each with the current position.
  broadcastPlayerState(4, videoView.getCurrentPosition());
 }

 @Override
 public void onVideoPlay() {
  broadcastPlayerState(3, videoView.getCurrentPosition());
 }
}
