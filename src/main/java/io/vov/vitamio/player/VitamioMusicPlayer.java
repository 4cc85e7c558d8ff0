/*
 * Fits the Vitamio MediaPlayer to CZMusicPlayer, inheriting the playback calls the interface
 * shares with it and bridging duration and position to the interface's names. Each listener setter
 * keeps the caller's listener in a package-private field and registers one fixed adapter with
 * Vitamio, so a later setter call swaps the field while the same adapter stays registered.
 */
package io.vov.vitamio.player;

import android.content.Context;

import io.vov.vitamio.MediaPlayer;

public class VitamioMusicPlayer extends MediaPlayer implements CZMusicPlayer {

    /**
     * Set by the setters and read by the Vitamio adapters when an event fires; null means the
     * event is dropped.
     */
    CZMusicPlayer.OnCompletionListener completionListener;
    CZMusicPlayer.OnErrorListener errorListener;
    CZMusicPlayer.OnPreparedListener preparedListener;

    private MediaPlayer.OnCompletionListener onCompletionListener =
            new VitamioCompletionListener(this);
    private MediaPlayer.OnErrorListener onErrorListener =
            new VitamioErrorListener(this);
    private MediaPlayer.OnPreparedListener onPreparedListener =
            new VitamioPreparedListener(this);

    public VitamioMusicPlayer(Context context) {
        super(context);
    }

    @Override
    public long getMusicDuration() {
        return super.getDuration();
    }

    @Override
    public long getPosition() {
        return super.getCurrentPosition();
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
}
