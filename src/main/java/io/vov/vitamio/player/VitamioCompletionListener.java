/*
 * Relays completion events from the Vitamio MediaPlayer to the owner's CZMusicPlayer listener,
 * passing the owner instead of the Vitamio player.
 */
package io.vov.vitamio.player;

import io.vov.vitamio.MediaPlayer;

class VitamioCompletionListener implements MediaPlayer.OnCompletionListener {

    final VitamioMusicPlayer player;

    VitamioCompletionListener(VitamioMusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (player.completionListener != null) {
            player.completionListener.onCompletion(player);
        }
    }
}
