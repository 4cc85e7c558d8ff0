/*
 * Relays Vitamio error codes to the owner's CZMusicPlayer error listener, passing the owner along.
 */
package io.vov.vitamio.player;

import io.vov.vitamio.MediaPlayer;

class VitamioErrorListener implements MediaPlayer.OnErrorListener {

    final VitamioMusicPlayer player;

    VitamioErrorListener(VitamioMusicPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returns true when no listener is set, reporting the error as handled.
        return player.errorListener == null || player.errorListener.onError(player, what, extra);
    }
}
