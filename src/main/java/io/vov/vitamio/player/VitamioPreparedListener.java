/*
 * Relays Vitamio's prepared event to the owner's CZMusicPlayer listener, passing the owner; a null
 * listener means the event is dropped.
 */
package io.vov.vitamio.player;

import io.vov.vitamio.MediaPlayer;

class VitamioPreparedListener implements MediaPlayer.OnPreparedListener {

    final VitamioMusicPlayer player;

    VitamioPreparedListener(VitamioMusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (player.preparedListener != null) {
            player.preparedListener.onPrepared(player);
        }
    }
}
