/*
 * Draws playback controls as three popup windows over an anchor view and drives a player through
 * the MediaPlayerControl interface: a top bar with title and track, decoder and rotation buttons,
 * a side speed panel, and a bottom bar with seek bar, times and play, lock, snapshot and layout
 * buttons. The constructor builds the popups, setAnchorView inflates and binds the bottom bar, and
 * setMediaPlayer must supply the player before the user can interact. A handler hides the controls
 * after a timeout and refreshes progress about once a second while they are showing. Seek-bar
 * drags and the seekNextBegin, seekNext, seekNextEnd gesture calls set a shared seeking flag, mute
 * audio and pause playback unless instant seeking is on, then undo all of that when they end.
 * Snapshots are saved as JPEG files on a background task that reports back through the handler,
 * and the static Playlist holds the current video for the whole process.
 */
package com.brimeno.zzplayer.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.utils.SysMediaScanner;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.ThumbnailUtils;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class MediaController extends FrameLayout {
    /**
     * Called by the rotation button in the top bar; a null listener makes that button do nothing.
     */
    SwitchScreenRotationListener switchScreenRotationListener;
    /**
     * Set by setMediaPlayer. togglePlayPause, the seek bar listener, the speed buttons and the key
     * handler call it without a null check, so it must be set before any of them can run.
     */
    MediaPlayerControl player;
    Context context;
    /**
     * Top popup holding player_control_view. It is shown at the anchor's top-left corner with full
     * width and wrapped height.
     */
    private PopupWindow controlWindow;
    /**
     * Bottom bar content, inflated in setAnchorView. While it is null, updatePlayPauseButton does
     * nothing and onFinishInflate binds nothing.
     */
    private View controllerView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    TextView currentTimeView;
    TextView titleView;
    private ImageButton lockButton;
    private ImageButton snapshotButton;
    /**
     * show and hide both return early until this is set, and the popups are placed using this
     * view's on-screen rectangle.
     */
    private View anchorView;
    private ImageButton playPauseButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton videoLayoutButton;
    private ImageButton rotationButton;
    private ImageButton speedButton;
    private Button decoderButton;
    private SwitchDecoderListener switchDecoderListener;
    private ImageButton subtitleButton;
    private ImageButton audioTrackButton;
    OnChoseListener subtitleListener;
    OnChoseListener audioTrackListener;

    /**
     * True from the first show that displays the popups until hide dismisses them. It gates the
     * refresh loop in the handler.
     */
    boolean showing;
    private boolean locked = false;
    private ShowMessageListener messageListener;
    /**
     * True while a drag or gesture seek is in progress. It stops the refresh loop, and it makes
     * getSyncedPosition return 0 without touching the views.
     */
    boolean seeking;
    /**
     * When true, the player follows the thumb or gesture during a seek and is not paused. When
     * false, only one seek is made when the seek ends.
     */
    boolean instantSeeking;
    /**
     * Optional overlay that shows the target time during a seek drag. Every use of it checks for
     * null.
     */
    OutlineTextView infoView;
    /**
     * Applied to all three popups each time show displays them, so a new value takes effect on the
     * next display.
     */
    private int animationStyle;
    private OnShownListener shownListener;
    private OnHiddenListener hiddenListener;
    /**
     * Last duration read by updateProgress. The seek bar listener and seekNext use it to turn
     * per-mille progress into a position.
     */
    long duration;

    private ImageButton speedUpButton;
    private ImageButton speedDownButton;
    TextView speedText;
    /**
     * The speed buttons keep this between 0.5 and 2.0. setPlaySpeed stores any value without
     * clamping.
     */
    float playSpeed = 1.0f;

    private View.OnClickListener prevListener, nextListener;
    private AudioManager audioManager;
    /**
     * Number of muteAudio calls not yet undone. unmuteAudio repeats the unmute once per count.
     */
    private int muteCount = 0;
    /**
     * Changed in steps of 0.1 by the amplify dialog, within about 1.0 to 5.0. It reaches the
     * player only when that dialog is dismissed.
     */
    float audioAmplify = 1.0f;
    private PopupWindow speedWindow;
    private PopupWindow bottomWindow;

    /**
     * Cycles 0 to 3 in toggleVideoLayout and starts at 1. Each value selects both the icon and the
     * message shown.
     */
    private int videoLayout = 1;
    /**
     * Player position captured by seekNextBegin. seekNext adds its offsets to this value.
     */
    private long seekStartPosition = -1;
    /**
     * Last target actually sent to the player by seekNext during the current gesture, or -1 when
     * none has been sent.
     */
    private long lastSeekPosition = 0;
    /**
     * Latest clamped target computed by seekNext. seekNextEnd seeks here.
     */
    private long seekTargetPosition = 0;

    // 1: hide, 2: refresh progress, 3/4: snapshot result toasts
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hide();
                    break;

                case 2:
                    // getSyncedPosition refreshes the bar and time labels as a side effect and
                    // returns the position it read, or 0 while seeking.
                    long pos = getSyncedPosition();
                    if (!seeking && null != player && showing) {
                        msg = obtainMessage(2);
                        // Schedules the next refresh for the next whole-thousand boundary. For
                        // example, a position of 12300 gives a delay of 700, so the next refresh
                        // reads about 13000. The loop stops once seeking starts, the player is
                        // missing or the controls are hidden, and show or the end of a seek
                        // restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePlayPauseButton();
                    }
                    break;

                case 3:
                    Toast.makeText(context, R.string.capture_success, Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    Toast.makeText(context, R.string.capture_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The play/pause click toggles playback and restarts the three-second hide timer.
     */
    private OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            togglePlayPause();
            show(3000);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Progress runs from 0 to 1000 because bindViews sets that maximum. Multiplying
                // before dividing keeps precision: a duration of 600000 at progress 250 gives
                // 150000.
                long newPosition = (duration * progress) / 1000L;
                String time = StringUtils.generateTime(newPosition);
                // Only in instant mode does the player move during the drag. Otherwise the labels
                // preview the time and onStopTrackingTouch does the single seek.
                if (instantSeeking) {
                    player.seekTo(newPosition);
                }
                if (null != infoView) {
                    infoView.setText(time);
                }
                if (null != currentTimeView) {
                    currentTimeView.setText(time);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar bar) {
            seeking = true;
            // A timeout of 3600000 keeps the controls up while the finger is down. Removing
            // message 2 stops the refresh loop from pulling the thumb back to the playing
            // position.
            show(3600000);
            handler.removeMessages(2);
            muteAudio();

            // In non-instant mode playback pauses so nothing plays during the drag, and
            // onStopTrackingTouch resumes it.
            if (!instantSeeking && player.isPlaying()) {
                player.pause();
            }
            if (null != infoView) {
                infoView.setText("");
                infoView.setVisibility(View.VISIBLE);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            if (null != infoView) {
                infoView.setText("");
                infoView.setVisibility(View.GONE);
            }
            if (!instantSeeking) {
                // Non-instant mode seeks once to the final thumb position, then resumes if the
                // player is paused.
                player.seekTo((duration * bar.getProgress()) / 1000L);
                if (!player.isPlaying()) {
                    player.start();
                }
            }
            show(3000);

            // Any pending refresh is cleared before seeking is reset, then the loop restarts one
            // second later, once the audio has been unmuted.
            handler.removeMessages(2);
            unmuteAudio();
            seeking = false;
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    };

    public MediaController(Context context) {
        super(context);
        // initContext always returns true, so the popups are always built and the buttons in the
        // top and speed panels always exist after construction.
        if (initContext(context))
            initPopups();
    }

    /**
     * Sets the seek bar to 1000 times position over duration; for example, position 30000 of
     * 120000 gives 250. This step is skipped when the duration is 0 or less, which avoids dividing
     * by zero. Buffer percent 0 to 100 is scaled by 10 onto the same 0 to 1000 scale. The method
     * also caches the duration and fills both time labels.
     */
    private long updateProgress(MediaPlayerControl mp) {
        long n = mp.getCurrentPosition();
        long p = mp.getDuration();

        if (null != seekBar) {
            if (p > 0) {
                long pos = (1000 * n) / p;
                seekBar.setProgress((int) pos);
            }

            int percent = player.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }
        duration = p;

        if (null != totalTimeView)
            totalTimeView.setText(StringUtils.generateTime(duration));
        if (null != currentTimeView)
            currentTimeView.setText(StringUtils.generateTime(n));
        return n;
    }

    /**
     * Binds the bottom bar inflated by setAnchorView. The lock, snapshot and layout buttons are
     * dereferenced without null checks, so the layout must contain them. updatePrevNextButtons
     * reapplies any prev/next listeners stored before this view existed.
     */
    private void bindViews(View rootView) {
        playPauseButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_playpause);
        if (null != playPauseButton) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(clickListener);
        }

        lockButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_lock);
        snapshotButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_snapshot);
        prevButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_prev);
        nextButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_next);
        videoLayoutButton = (ImageButton) rootView.findViewById(R.id.mediacontroller_video_layout);
        updatePrevNextButtons();
        updateVideoLayoutIcon();

        seekBar = (SeekBar) rootView.findViewById(R.id.mediacontroller_seekbar);
        if (null != seekBar) {
            if (seekBar instanceof SeekBar)
                seekBar.setOnSeekBarChangeListener(seekBarListener);
            // This maximum of 1000 matches the per-mille arithmetic in updateProgress and the seek
            // listener.
            seekBar.setMax(1000);
        }

        lockButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleLock();
            }
        });

        snapshotButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Nothing is captured unless the title is non-empty and Playlist has a current
                // video. The file name is the title without its extension, a dash, and the time
                // with colons replaced by underscores. For example, a title "movie.mp4" and a time
                // "01:02:03" give "movie-01_02_03.jpg".
                String title = titleView.getText().toString();
                if (!TextUtils.isEmpty(title)) {
                    IVideo video = Playlist.getCurrentVideo();
                    if (video != null) {
                        String path = video.getUrl();
                        long position = player.getCurrentPosition();
                        title = FileUtils.getFileNameNoEx(title)
                                + "-"
                                + StringUtils.generateTime(position).replaceAll(":", "_");
                        title += ".jpg";
                        // The argument order player, path, title, position must match the casts in
                        // CaptureFrameTask.doInBackground. The position is boxed to a Long there.
                        new CaptureFrameTask(MediaController.this).executeOnExecutor(
                                AsyncTaskPools.sThreadPoolExecutor, player, path, title, position);
                        show(3000);
                    }
                }
            }
        });

        videoLayoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleVideoLayout();
            }
        });

        totalTimeView = (TextView) rootView.findViewById(R.id.mediacontroller_time_total);
        currentTimeView = (TextView) rootView.findViewById(R.id.mediacontroller_time_current);
    }

    /**
     * Keeps the context for string lookups and dialogs, and fetches the AudioManager used for
     * muting during seeks.
     */
    private boolean initContext(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        return true;
    }

    @SuppressLint("InflateParams")
    private void initPopups() {
        bottomWindow = new PopupWindow(this.context);
        bottomWindow.setFocusable(false);
        bottomWindow.setBackgroundDrawable(null);
        bottomWindow.setOutsideTouchable(true);
        animationStyle = android.R.style.Animation;

        controlWindow = new PopupWindow(this);
        controlWindow.setFocusable(false);
        controlWindow.setBackgroundDrawable(null);
        controlWindow.setOutsideTouchable(true);
        controlWindow.setAnimationStyle(android.R.style.Animation);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.player_control_view, null);
        controlWindow.setContentView(v);
        controlWindow.setWidth(LayoutParams.MATCH_PARENT);
        controlWindow.setHeight(LayoutParams.WRAP_CONTENT);
        rotationButton = (ImageButton) v
                .findViewById(R.id.mediacontroller_control_switch_screen_rotation);
        speedButton = (ImageButton) v.findViewById(R.id.mediacontroller_control_speed);
        titleView = (TextView) v.findViewById(R.id.mediacontroller_title);
        subtitleButton = (ImageButton) v.findViewById(R.id.mediacontroller_subtitle);
        audioTrackButton = (ImageButton) v.findViewById(R.id.mediacontroller_audio_track);
        decoderButton = (Button) v.findViewById(R.id.mediacontroller_decoder_view);

        speedWindow = new PopupWindow(this);
        speedWindow.setFocusable(false);
        speedWindow.setBackgroundDrawable(null);
        speedWindow.setOutsideTouchable(true);
        speedWindow.setAnimationStyle(android.R.style.Animation);

        v = inflate.inflate(R.layout.player_details_view, null);
        speedWindow.setContentView(v);
        speedWindow.setWidth(LayoutParams.WRAP_CONTENT);
        speedWindow.setHeight(LayoutParams.MATCH_PARENT);
        speedText = (TextView) v.findViewById(R.id.mediacontroller_control_speed_txt);
        speedText.setText(String.format("%.1f", playSpeed));

        speedUpButton = (ImageButton) v.findViewById(R.id.mediacontroller_control_speed_up);
        speedDownButton = (ImageButton) v.findViewById(R.id.mediacontroller_control_speed_down);

        // Each button here is wired once, because this method runs only from the constructor.
        rotationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (switchScreenRotationListener != null)
                    switchScreenRotationListener.switchRotation();
            }
        });

        // This button opens the audio amplify dialog, not a speed control.
        speedButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showAudioAmplifyDialog();
            }
        });

        titleView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                show(3000);
            }
        });

        // Playback is paused before the player is handed to the subtitle listener. The same
        // happens for the audio track button below.
        subtitleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (subtitleListener != null) {
                    if (null != player && player.isPlaying()) {
                        player.pause();
                    }
                    subtitleListener.chose(player);
                }
            }
        });

        audioTrackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (audioTrackListener != null) {
                    if (null != player && player.isPlaying()) {
                        player.pause();
                    }
                    audioTrackListener.chose(player);
                }
            }
        });

        // Runs before any player is set, so the decoder label comes from the saved settings at
        // this point.
        syncDecoderView();
        decoderButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                switchDecoder();
            }
        });

        LongTouchConsumer l = new LongTouchConsumer();
        // Each perform adds 0.1 and clamps at 2.0. For example, 1.95 plus 0.1 becomes 2.0. The
        // label shows one decimal, which hides the drift from adding floats.
        l.touch(speedUpButton, new LongTouchConsumer.ClickCallback() {
            public void perform() {
                playSpeed += 0.1f;
                if (playSpeed > 2f)
                    playSpeed = 2f;
                player.setPlaybackSpeed(playSpeed);
                speedText.setText(String.format("%.1f", playSpeed));
                show(3000);
            }
        });

        // Each perform subtracts 0.1 and clamps at 0.5, then applies the new speed to the player
        // at once.
        l.touch(speedDownButton, new LongTouchConsumer.ClickCallback() {
            public void perform() {
                playSpeed -= 0.1f;
                if (playSpeed < 0.5f)
                    playSpeed = 0.5f;
                player.setPlaybackSpeed(playSpeed);
                speedText.setText(String.format("%.1f", playSpeed));
                show(3000);
            }
        });
    }

    /**
     * Returns 0 without refreshing the views when no player is set or a seek is in progress. This
     * keeps the refresh loop from overwriting the labels shown during a drag.
     */
    final long getSyncedPosition() {
        return (null == player || seeking) ? 0 : updateProgress(player);
    }

    final void togglePlayPause() {
        if (player.isPlaying())
            player.pause();
        else
            player.start();
        updatePlayPauseButton();
    }

    /**
     * A counter is kept because, on older Android versions, mute requests on a stream stack per
     * caller, so each mute needs its own unmute.
     */
    protected synchronized void muteAudio() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        muteCount++;
    }

    /**
     * Undoes every outstanding mute, so nested seek starts all end with the stream unmuted.
     */
    protected synchronized void unmuteAudio() {
        while (muteCount > 0) {
            muteCount--;
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * A null listener both clears the click handler and hides the button, so prev and next appear
     * only when a listener is set.
     */
    protected void updatePrevNextButtons() {
        if (null != prevButton) {
            prevButton.setOnClickListener(prevListener);
            if (prevListener != null)
                prevButton.setVisibility(View.VISIBLE);
            else
                prevButton.setVisibility(View.GONE);
        }

        if (null != nextButton) {
            nextButton.setOnClickListener(nextListener);
            if (nextListener != null)
                nextButton.setVisibility(View.VISIBLE);
            else
                nextButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    protected void showAudioAmplifyDialog() {
        show(3600000);
        if (null != player && player.isPlaying()) {
            player.pause();
        }
        View root = LayoutInflater.from(context).inflate(R.layout.player_audio_amplify_dialog,
                null, false);
        ImageButton amplifyUpButton = (ImageButton) root
                .findViewById(R.id.mediacontroller_control_amplify_up);
        ImageButton amplifyDownButton = (ImageButton) root
                .findViewById(R.id.mediacontroller_control_amplify_down);
        final TextView amplifyText = (TextView) root
                .findViewById(R.id.mediacontroller_control_amplify_txt);
        amplifyText.setText(String.format("%.1f", audioAmplify));

        LongTouchConsumer l = new LongTouchConsumer();
        l.touch(amplifyUpButton, new LongTouchConsumer.ClickCallback() {
            public void perform() {
                // The limit is 4.99 rather than 5.0 so float drift cannot block the last step: 4.9
                // plus 0.1 reaches about 5.0 and then stops.
                if (audioAmplify < 4.99f) {
                    audioAmplify += 0.1f;
                    amplifyText.setText(String.format("%.1f", audioAmplify));
                }
            }
        });

        l.touch(amplifyDownButton, new LongTouchConsumer.ClickCallback() {
            public void perform() {
                // The limit is 1.01 rather than 1.0, so the value stops at about 1.0 despite float
                // error.
                if (audioAmplify > 1.01f) {
                    audioAmplify -= 0.1f;
                    amplifyText.setText(String.format("%.1f", audioAmplify));
                }
            }
        });

        new AlertDialog.Builder(context).setCancelable(true)
                .setTitle(R.string.audio_amplify_dialog_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels the dialog, so both OK and the back key go through onCancel.
                        // That path hides the controls, applies the amplify value and starts
                        // playback.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (null != player) {
                            hide();
                            player.setAudioAmplify(audioAmplify);
                            player.start();
                        }
                    }
                }).setView(root).show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getRepeatCount() == 0
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            show(3000);
            if (null != playPauseButton)
                playPauseButton.requestFocus();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (player.isPlaying()) {
                player.pause();
                updatePlayPauseButton();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        } else {
            show(3000);
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Layout 1 shows the zoom-in icon, 0 the best icon and 2 the fit-parent icon. Any other value,
     * which in practice is 3, shows the stretch icon.
     */
    protected void updateVideoLayoutIcon() {
        if (videoLayout == 1)
            videoLayoutButton.setImageResource(R.drawable.mediacontroller_layout_zoom_in_normal);
        else if (videoLayout == 0)
            videoLayoutButton.setImageResource(R.drawable.mediacontroller_layout_best_normal);
        else if (videoLayout == 2)
            videoLayoutButton.setImageResource(R.drawable.mediacontroller_layout_fit_parent_normal);
        else
            videoLayoutButton.setImageResource(R.drawable.mediacontroller_layout_stretch_normal);
    }

    /**
     * Saves the current position on the video so the listener can resume there, then pauses and
     * passes the current decoder preference. The controls are re-shown even when no listener is
     * set.
     */
    protected void switchDecoder() {
        if (switchDecoderListener != null) {
            IVideo video = Playlist.getCurrentVideo();
            if (null != video) {
                video.setPosition(player.getCurrentPosition());
                player.pause();
                switchDecoderListener.switchDecoder(video, player.isPreferHWDecoder());
            }
        }
        show(3000);
    }

    /**
     * Flips the flag, swaps the icon and reports the new state through the message listener.
     * Nothing in this class acts on the flag beyond that; callers read it through isLocked.
     */
    protected void toggleLock() {
        locked = !locked;
        lockButton
                .setImageResource(locked ? R.drawable.mediacontroller_lock_normal
                        : R.drawable.mediacontroller_unlock_normal);
        String msg = locked ? context.getString(R.string.video_is_locked)
                : context.getString(R.string.video_is_unlocked);
        if (null != messageListener) {
            messageListener.showMessage(msg);
        }
        show(3000);
    }

    public float getAudioAmplify() {
        return audioAmplify;
    }

    public OnChoseListener getChoseAudioTrackListener() {
        return audioTrackListener;
    }

    public OnChoseListener getChoseSubtilteListener() {
        return subtitleListener;
    }

    public float getPlaySpeed() {
        return playSpeed;
    }

    public ShowMessageListener getShowMessageListener() {
        return messageListener;
    }

    public SwitchDecoderListener getSwitchDecoderListener() {
        return switchDecoderListener;
    }

    public SwitchScreenRotationListener getSwitchScreenRotationListener() {
        return switchScreenRotationListener;
    }

    public int getVideoLayoutType() {
        return videoLayout;
    }

    /**
     * Cycles the layout 1, 2, 3, 0, 1 and passes aspect ratio 0 to the player. The messages map 0
     * to zoom, 1 to origin, 2 to scale and 3 to stretch.
     */
    protected void toggleVideoLayout() {
        if (videoLayout == 3) {
            videoLayout = 0;
        } else {
            videoLayout += 1;
        }
        player.setVideoLayout(videoLayout, 0);
        updateVideoLayoutIcon();
        String msg = videoLayout == 0 ? getStr(R.string.video_layout_zoom)
                : (videoLayout == 1 ? getStr(R.string.video_layout_origin)
                        : (videoLayout == 2 ? getStr(R.string.video_layout_scale)
                                : getStr(R.string.video_layout_stretch)));
        if (null != messageListener) {
            messageListener.showMessage(msg);
        }
        show(3000);
    }

    /**
     * Does nothing without an anchor or when already hidden.
     */
    public void hide() {
        if (anchorView == null)
            return;

        if (showing) {
            try {
                // Dismissing a window that is already detached throws IllegalArgumentException. It
                // is caught so that the showing flag is still cleared and the hidden listener
                // still fires.
                handler.removeMessages(2);
                bottomWindow.dismiss();
                controlWindow.dismiss();
                speedWindow.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.d("MediaController already removed");
            }
            showing = false;
            if (null != hiddenListener)
                hiddenListener.onHidden();
        }
    }

    @SuppressLint("InflateParams")
    protected View createControllerView() {
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.player_controller_view, null);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * When the bottom bar and button exist this reads the player, so a player must already be set.
     */
    protected void updatePlayPauseButton() {
        if (controllerView == null || playPauseButton == null)
            return;
        if (player.isPlaying())
            playPauseButton.setImageResource(R.drawable.mediacontroller_pause_normal);
        else
            playPauseButton.setImageResource(R.drawable.mediacontroller_play_normal);
    }

    @Override
    public void onFinishInflate() {
        if (null != controllerView) {
            bindViews(controllerView);
        }
    }

    /**
     * Touches on this view keep the controls up for three more seconds and are consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(3000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        show(3000);
        return false;
    }

    /**
     * The speed argument is a fraction of the duration added to the start position. For example, a
     * duration of 600000, a speed of 0.05 and a start of 100000 give 130000. The target is clamped
     * at zero and at the duration. In instant mode the player seeks only once the target has moved
     * 3000 or more from the last sent seek. For example, 130000 to 132500 sends nothing, while
     * 130000 to 133000 seeks.
     */
    public long seekNext(float speed) {
        MediaPlayerControl mp = player;

        seekTargetPosition = (long) (mp.getDuration() * speed) + seekStartPosition;
        if (seekTargetPosition < 0)
            seekTargetPosition = 0;
        else if (seekTargetPosition > mp.getDuration())
            seekTargetPosition = duration;

        if (instantSeeking && Math.abs(seekTargetPosition - lastSeekPosition) > 2999) {
            mp.seekTo(seekTargetPosition);
            updateProgress(mp);
            lastSeekPosition = seekTargetPosition;
        }
        return seekTargetPosition;
    }

    /**
     * Must be called before seekNext, since it captures the start position. It also freezes the
     * controls, stops the refresh loop, pauses in non-instant mode and mutes audio.
     */
    public void seekNextBegin() {
        seeking = true;
        // No seek of this gesture has run yet, so seekNextEnd seeks to any target.
        lastSeekPosition = -1;
        seekStartPosition = player.getCurrentPosition();
        show(3600000);
        handler.removeMessages(2);

        if (!instantSeeking && player.isPlaying()) {
            player.pause();
        }
        muteAudio();
    }

    /**
     * Seeks unless instant mode already sent exactly this target. In non-instant mode
     * lastSeekPosition stays -1, so the final seek always runs.
     */
    public void seekNextEnd() {
        if (lastSeekPosition != seekTargetPosition)
            player.seekTo(seekTargetPosition);

        if (null != infoView) {
            infoView.setText("");
            infoView.setVisibility(View.GONE);
        }
        if (!instantSeeking && !player.isPlaying())
            player.start();
        show(3000);

        // Same ending as a seek-bar drag: pending refreshes are cleared, the stream is unmuted,
        // seeking is cleared, and the refresh loop restarts one second later.
        handler.removeMessages(2);
        unmuteAudio();
        seeking = false;
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Each call removes this layout's children, inflates a fresh bottom bar into the bottom popup
     * and rebinds it. It must be called before show can display anything.
     */
    public void setAnchorView(View view) {
        anchorView = view;
        removeAllViews();
        controllerView = createControllerView();
        bottomWindow.setContentView(controllerView);
        bottomWindow.setWidth(LayoutParams.MATCH_PARENT);
        bottomWindow.setHeight(LayoutParams.WRAP_CONTENT);
        bindViews(controllerView);
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void setAudioAmplify(float audioAmplify) {
        this.audioAmplify = audioAmplify;
    }

    /**
     * Shows the audio track button only when a listener is given. The subtitle setter below works
     * the same way.
     */
    public void setChoseAudioTrackListener(OnChoseListener audioTrackListener) {
        if (null != audioTrackButton)
            audioTrackButton.setVisibility(audioTrackListener == null ? View.GONE : View.VISIBLE);
        this.audioTrackListener = audioTrackListener;
    }

    public void setChoseSubtitleListener(OnChoseListener subtitleListener) {
        if (null != subtitleButton)
            subtitleButton.setVisibility(subtitleListener == null ? View.GONE : View.VISIBLE);
        this.subtitleListener = subtitleListener;
    }

    /**
     * Enables or disables only the play/pause button and seek bar, besides this view itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (null != playPauseButton)
            playPauseButton.setEnabled(enabled);
        if (null != seekBar)
            seekBar.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setInfoView(OutlineTextView v) {
        infoView = v;
    }

    public void setInstantSeeking(boolean seeking) {
        instantSeeking = seeking;
    }

    /**
     * Refreshes the play/pause icon right away, so the given player must not be null once the
     * bottom bar is bound.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePlayPauseButton();
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        hiddenListener = l;
    }

    public void setOnShownListener(OnShownListener l) {
        shownListener = l;
    }

    /**
     * Stores the speed and updates the label only. updatePlaybackSpeed is what applies it to a
     * player.
     */
    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
        if (null != speedText)
            speedText.setText(String.format("%.1f", this.playSpeed));
    }

    public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
        prevListener = prev;
        nextListener = next;
        updatePrevNextButtons();
    }

    public void setShowMessageListener(ShowMessageListener showMessageListener) {
        messageListener = showMessageListener;
    }

    public void setSwitchDecoderListener(SwitchDecoderListener switchDecoderListener) {
        this.switchDecoderListener = switchDecoderListener;
    }

    public void setSwitchScreenRotationListener(SwitchScreenRotationListener switchScreenRotationListener) {
        this.switchScreenRotationListener = switchScreenRotationListener;
    }

    /**
     * The snapshot button does nothing while this title is empty.
     */
    public void setVideoTitle(String title) {
        titleView.setText(title);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setWindowLayoutType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                Method setWindowLayoutType = PopupWindow.class.getMethod("setWindowLayoutType",
                        new Class[] {
                                Integer.TYPE
                        });
                setWindowLayoutType.invoke(bottomWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                setWindowLayoutType.invoke(controlWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                setWindowLayoutType.invoke(speedWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            } catch (Exception e) {
                Log.e("setWindowLayoutType", e);
            }
        }
    }

    public void show() {
        show(3000);
    }

    public void show(int timeout) {
        // The popups are created only when hidden and when the anchor is attached to a window,
        // since showAtLocation needs the anchor's window token. The speed and top panels go at the
        // anchor's top-left corner, and the bottom bar at its bottom edge.
        if (!showing && anchorView != null && anchorView.getWindowToken() != null) {
            if (null != playPauseButton) {
                playPauseButton.requestFocus();
            }
            int[] anchorPos = new int[2];
            anchorView.getLocationOnScreen(anchorPos);
            Rect anchorRect = new Rect(anchorPos[0], anchorPos[1], anchorPos[0]
                    + anchorView.getWidth(), anchorPos[1] + anchorView.getHeight());

            speedWindow.setAnimationStyle(animationStyle);
            controlWindow.setAnimationStyle(animationStyle);
            bottomWindow.setAnimationStyle(animationStyle);
            setWindowLayoutType();

            speedWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorRect.left,
                    anchorRect.top);
            controlWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorRect.left,
                    anchorRect.top);
            bottomWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorRect.left,
                    anchorRect.bottom);
            showing = true;
            if (shownListener != null)
                shownListener.onShown();
        }

        // Runs even when the controls are already visible. It updates the icon, triggers a
        // progress refresh and restarts the hide timer. A timeout of 0 leaves any earlier hide
        // message in place.
        updatePlayPauseButton();
        handler.sendEmptyMessage(2);
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
        }
    }

    /**
     * The button names the decoder the user would switch to: when hardware is preferred it offers
     * software, and the other way round.
     */
    public void syncDecoderView() {
        boolean preferHWDecoder = player == null ? new SettingsConf(context).isPreferHW() : player
                .isPreferHWDecoder();
        decoderButton.setText(preferHWDecoder ? R.string.mediacontroller_switch_decoder_soft
                : R.string.mediacontroller_switch_decoder_hard);
    }

    /**
     * Applies the stored speed to a Vitamio MediaPlayer, so a new player can pick up the speed
     * chosen earlier.
     */
    public void updatePlaybackSpeed(MediaPlayer mp) {
        mp.setPlaybackSpeed(playSpeed);
    }

    private String getStr(int id) {
        return context.getString(id);
    }

    /**
     * Writes the current frame to a JPEG file off the main thread, then posts message 3 on success
     * or 4 on failure to the controller's handler.
     */
    static class CaptureFrameTask extends CompatAsyncTask<Object, Void, Boolean> {
        final MediaController controller;

        CaptureFrameTask(MediaController controller) {
            this.controller = controller;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && null != controller.handler)
                controller.handler.sendEmptyMessage(result ? 3 : 4);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                return false;

            MediaPlayerControl player = (MediaPlayerControl) args[0];
            String path = (String) args[1];
            String title = (String) args[2];
            long pos = (Long) args[3];

            Bitmap bit = player.getCurrentFrame();
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    FileUtils.combinePath("ZZPlayer/ZZSnapshot/", title));
            if (f.exists())
                f.delete();
            if (!f.getParentFile().exists())
                f.getParentFile().mkdirs();

            if (null == bit) {
                bit = ThumbnailUtils.extractVideoFrame(controller.context, path, pos);
            }
            if (null == bit)
                return false;

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                bit.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (FileNotFoundException e) {
                return false;
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                }
            }

            SysMediaScanner.exportToGallery(controller.context, f.getAbsolutePath());
            return true;
        }
    }

    /**
     * Player operations the controller needs. setVideoLayout receives the 0 to 3 values cycled by
     * toggleVideoLayout, with 0 as the aspect ratio.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();

        Bitmap getCurrentFrame();

        boolean isPreferHWDecoder();

        void setAudioAmplify(float audioAmplify);

        void setPlaybackSpeed(float speed);

        void setVideoLayout(int layout, float aspectRatio);
    }

    /**
     * Receives the player, which the button handler has already paused if it was playing.
     */
    public interface OnChoseListener {
        void chose(MediaPlayerControl player);
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnShownListener {
        void onShown();
    }

    /**
     * Process-wide static state for the current video and its flags. The snapshot button and
     * switchDecoder read the current video from here, and reset clears all three fields.
     */
    public static class Playlist {
        private static IVideo currentVideo;
        private static boolean playlistFlag = false;
        private static boolean firstFlag = false;

        public static IVideo getCurrentVideo() {
            return currentVideo;
        }

        public static boolean isFirst() {
            return firstFlag;
        }

        public static boolean isLocalVideo() {
            return isLocalVideo(currentVideo);
        }

        public static boolean isLocalVideo(IVideo video) {
            if (null != video) {
                String path = video.getUrl();
                if (null != path
                        && (path.startsWith("/") || path.startsWith("file://") || path
                                .startsWith("content://")))
                    return true;
            }
            return false;
        }

        public static boolean isPlaylist() {
            return playlistFlag;
        }

        public static void reset() {
            currentVideo = null;
            playlistFlag = false;
            firstFlag = false;
        }

        /**
         * Returns the video just stored, so a call can set and use it in one expression.
         */
        public static IVideo setCurrentVideo(IVideo f) {
            return currentVideo = f;
        }

        public static void setFirst(boolean firstFlag) {
            Playlist.firstFlag = firstFlag;
        }

        public static void setPlaylist(boolean playlistFlag) {
            Playlist.playlistFlag = playlistFlag;
        }
    }

    /**
     * Receives the lock and video layout messages as already-resolved strings.
     */
    public interface ShowMessageListener {
        void showMessage(String message);
    }

    /**
     * Receives the current video with its position already saved, plus the player's current
     * decoder preference.
     */
    public interface SwitchDecoderListener {
        void switchDecoder(IVideo video, boolean preferHW);
    }

    public interface SwitchScreenRotationListener {
        void switchRotation();
    }
}
