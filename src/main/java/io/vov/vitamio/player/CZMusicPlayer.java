package io.vov.vitamio.player;

import android.content.Context;

/**
 * Common playback contract, implemented by a subclass of the platform MediaPlayer and by a
 * subclass of Vitamio's MediaPlayer, so callers can switch backends without other changes.
 * Callbacks always receive this interface rather than the backend player, so listener code never
 * depends on which backend runs. Times and offsets are long milliseconds, though the platform
 * implementation narrows seek offsets to int.
 */
public interface CZMusicPlayer {

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * Interface definition of a callback to be invoked indicating
     * the completion of the preparation of a MediaPlayer.
     */
    interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp    the MediaPlayer that is ready for playback
         */
        void onPrepared(CZMusicPlayer mp);

    }

    /**
     * Prepares the player for playback, asynchronously. After setting the
     * audio to play, call this method. When the file is buffered enough to
     * start playback, onPrepared() is called.
     */
    void prepareAsync();


    /**
     * Prepares the player for playback, synchronously. After setting the data
     * source you can invoke prepare() to prepare the player for playback.
     * The prepare() method will block until the player is ready for playback.
     */
    void prepare() throws java.io.IOException;

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Interface definition for a callback to be invoked when playback of
     * a audio source has completed.
     */
    interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(CZMusicPlayer mp);

    }

    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    void setOnErrorListener(OnErrorListener listener);


    /**
     * Interface definition of a callback to be invoked when there
     * has been an error during an asynchronous operation.
     */
    interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp      the MediaPlayer the error pertains to
         * @param what    the type of error that has occurred
         * @param extra   an extra code, specific to the error. Typically
         *                implementation dependant.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(CZMusicPlayer mp, int what, int extra);
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had
     * been stopped, or never started before, playback will start at the
     * beginning.
     */
    void start();

    /**
     * Pauses playback. Call start() to resume.
     */
    void pause();

    /**
     * Returns the current position in milliseconds
     *
     * @return the current milliseconds
     */
    long getPosition();

    /**
     * Returns the duration in milliseconds
     *
     * @return the total time
     */
    long getMusicDuration();

    /**
     * Reports whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    boolean isPlaying();

    /**
     * Seeks to specified time position in milliseconds.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    void seekTo(long msec);

    /**
     * Resets the player to its uninitialized state.
     */
    void reset();

    /**
     * Both implementations inherit this from their MediaPlayer superclass. After it, the instance
     * should not be used for playback again; create a new player instead.
     */
    void release();

    /**
     * Sets the playback volume.
     *
     * @param leftVolume  left volume scalar
     * @param rightVolume right volume scalar
     */
    void setVolume(float leftVolume, float rightVolume);

    void setBufferSize(long bufSize);

    void setPlaybackSpeed(float speed);

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    void setLooping(boolean looping);

    /**
     * Set the low-level power management behavior for this CZMusicPlayer.
     *
     * @param context the Context to use
     * @param wakeMode    the power/wake mode to set
     */
    void setWakeMode(Context context, int wakeMode);

}
