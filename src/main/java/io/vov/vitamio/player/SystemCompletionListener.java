/*
 * Forwards platform completion events to the owner's CZMusicPlayer listener, passing the owner
 * instead of the platform player.
 */
package io.vov.vitamio.player;

import android.media.MediaPlayer;

class SystemCompletionListener implements MediaPlayer.OnCompletionListener {

    final SystemMusicPlayer player;

    SystemCompletionListener(SystemMusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read at callback time; a null listener drops the event.
        if (player.completionListener != null) {
            player.completionListener.onCompletion(player);
        }
    }
}
