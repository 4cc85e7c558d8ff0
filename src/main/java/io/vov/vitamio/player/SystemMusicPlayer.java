/*
 * Fits the Android MediaPlayer to CZMusicPlayer: start, pause, prepare, volume, looping and the
 * other matching calls are inherited unchanged, while duration, position and seek are bridged to
 * the long-based interface. Each listener setter stores the caller's listener in a package-private
 * field and registers one fixed adapter with the platform player, and that adapter reads the field
 * only when the event fires.
 */
package io.vov.vitamio.player;

import android.media.MediaPlayer;

public class SystemMusicPlayer extends MediaPlayer implements CZMusicPlayer {

    CZMusicPlayer.OnCompletionListener completionListener;
    CZMusicPlayer.OnErrorListener errorListener;
    CZMusicPlayer.OnPreparedListener preparedListener;

    private MediaPlayer.OnCompletionListener onCompletionListener =
            new SystemCompletionListener(this);
    private MediaPlayer.OnErrorListener onErrorListener =
            new SystemErrorListener(this);
    private MediaPlayer.OnPreparedListener onPreparedListener =
            new SystemPreparedListener(this);

    @Override
    public long getMusicDuration() {
        return super.getDuration();
    }

    @Override
    public long getPosition() {
        return super.getCurrentPosition();
    }

    @Override
    public void seekTo(long msec) {
        // The platform seek takes int milliseconds, so the long offset is narrowed before the
        // call.
        super.seekTo((int) msec);
    }

    @Override
    public void setBufferSize(long bufSize) {

    }

    @Override
    public void setOnCompletionListener(CZMusicPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
        super.setOnCompletionListener(this.onCompletionListener);
    }

    @Override
    public void setOnErrorListener(CZMusicPlayer.OnErrorListener listener) {
        this.errorListener = listener;
        super.setOnErrorListener(this.onErrorListener);
    }

    @Override
    public void setOnPreparedListener(CZMusicPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
        super.setOnPreparedListener(this.onPreparedListener);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }
}
