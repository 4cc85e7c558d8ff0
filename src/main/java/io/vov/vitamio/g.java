/*
 * A Handler bound to the given Looper that turns numbered messages into calls on the listener
 * fields of the MediaPlayer held in a, passing b as the player argument of each callback. Each
 * case checks that its listener is non-null, so with no listener set, a message causes only
 * logging and wake-lock changes. Completion and error messages release the wake lock through
 * stayAwake(false), while a seek completion takes it again only if the player is still playing.
 */
package io.vov.vitamio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.vov.vitamio.utils.Log;

/**
 * Dispatches native player events to the listeners registered on a MediaPlayer.
 */
@SuppressLint("HandlerLeak")
class g extends Handler {
    /**
     * Player whose listener fields are read and whose isPlaying and stayAwake are called; it need
     * not be the object passed to listeners.
     */
    final MediaPlayer a;

    /**
     * Passed as the player argument to every listener callback that takes one.
     */
    private MediaPlayer b;

    public g(MediaPlayer mp, MediaPlayer source, Looper looper) {
        super(looper);
        a = mp;
        this.b = source;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: // prepared
                if (a.mOnPreparedListener != null)
                    a.mOnPreparedListener.onPrepared(b);
                return;
            case 2: // playback complete
                if (a.mOnCompletionListener != null)
                    a.mOnCompletionListener.onCompletion(b);
                a.stayAwake(false);
                return;
            case 3: // buffering update
                if (a.mOnBufferingUpdateListener != null)
                    a.mOnBufferingUpdateListener.onBufferingUpdate(b, msg.arg1);
                return;
            case 4: // seek complete
                if (a.isPlaying())
                    a.stayAwake(true);
                if (a.mOnSeekListener != null)
                    a.mOnSeekListener.onSeekComplete(b);
                return;
            case 5: // video size changed
                if (a.mOnVideoSizeChangedListener != null)
                    a.mOnVideoSizeChangedListener.onVideoSizeChanged(b, msg.arg1, msg.arg2);
                return;
            case 100: // error
                Log.e("Error (%d, %d)", msg.arg1, msg.arg2);
                // An error the listener doesn't claim, by returning false or being absent, is also
                // reported as a completion; returning true suppresses onCompletion, and the wake
                // lock is released either way.
                boolean error_was_handled = false;
                if (a.mOnErrorListener != null)
                    error_was_handled = a.mOnErrorListener.onError(b, msg.arg1, msg.arg2);
                if (a.mOnCompletionListener != null && !error_was_handled)
                    a.mOnCompletionListener.onCompletion(b);
                a.stayAwake(false);
                return;
            case 200: // info
                Log.i("Info (%d, %d)", msg.arg1, msg.arg2);
                if (a.mOnInfoListener != null)
                    a.mOnInfoListener.onInfo(b, msg.arg1, msg.arg2);
                return;

            case 1000: // timed text
                // sub_type 0 carries text in sub_string, 1 carries bitmap bytes in sub_bytes with
                // arg1 and arg2 passed on, and any other type is ignored.
                c = msg.getData();
                if ((c.getInt("sub_type")) == 0) {
                    Log.i("Subtitle : %s", c.getString("sub_string"));
                    if (a.mOnTimedTextListener != null)
                        a.mOnTimedTextListener.onTimedText(c.getString("sub_string"));
                }
                else if (c.getInt("sub_type") == 1) {
                    Log.i("Subtitle : bitmap");
                    if (a.mOnTimedTextListener != null)
                        a.mOnTimedTextListener.onTimedTextUpdate(
                                c.getByteArray("sub_bytes"), msg.arg1, msg.arg2);
                }
                return;

            // Codes 0 and 300 return quietly so they never reach the default branch's error log.
            case 0: // interface test message - ignore
            case 300:
                return;
            case 2000: // caching update
                if (a.mOnCachingUpdateListener != null) {
                    // caching_type picks the callback: 1 not available with caching_info, 2 start,
                    // 3 the caching_segment array, 4 speed, 5 complete; any other type does
                    // nothing.
                    int type = msg.getData().getInt("caching_type");
                    if (type == 1) {
                        a.mOnCachingUpdateListener.onCachingNotAvailable(b, msg.getData().getInt("caching_info"));
                    } else if (type == 3) {
                        a.mOnCachingUpdateListener.onCachingUpdate(b, msg.getData().getLongArray("caching_segment"));
                    } else if (type == 4) {
                        a.mOnCachingUpdateListener.onCachingSpeed(b, msg.getData().getInt("caching_info"));
                    } else if (type == 2) {
                        a.mOnCachingUpdateListener.onCachingStart(b);
                    } else if (type == 5) {
                        a.mOnCachingUpdateListener.onCachingComplete(b);
                    }
                }
                return;
            case 400: // hardware render failed
                if (a.mOnHWRenderFailedListener != null)
                    a.mOnHWRenderFailedListener.onFailed();
                return;
            // Any unlisted code is only logged.
            default:
                Log.e("Unknown message type " + msg.what);
        }
    }

    /**
     * Holds the data Bundle of the latest timed text message and is overwritten by each one.
     */
    private Bundle c;
}
