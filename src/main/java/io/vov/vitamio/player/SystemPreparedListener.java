/*
 * Forwards the platform's prepared event to the owner's CZMusicPlayer listener, passing the owner
 * so callers see the interface type.
 */
package io.vov.vitamio.player;

import android.media.MediaPlayer;

class SystemPreparedListener implements MediaPlayer.OnPreparedListener {

    final SystemMusicPlayer player;

    SystemPreparedListener(SystemMusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (player.preparedListener != null) {
            player.preparedListener.onPrepared(player);
        }
    }
}
