/*
 * Forwards platform error codes to the owner's CZMusicPlayer error listener, passing the owner.
 */
package io.vov.vitamio.player;

import android.media.MediaPlayer;

class SystemErrorListener implements MediaPlayer.OnErrorListener {

    final SystemMusicPlayer player;

    SystemErrorListener(SystemMusicPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With no listener set, the error counts as handled, so the platform skips its completion
        // callback.
        return player.errorListener == null || player.errorListener.onError(player, what, extra);
    }
}
