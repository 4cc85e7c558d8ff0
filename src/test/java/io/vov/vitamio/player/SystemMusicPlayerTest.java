package io.vov.vitamio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SystemMusicPlayerTest {
    /**
     * Writes a WAV file of silence (8 kHz, mono, 8 bit) and tells Robolectric's media player
     * (it decodes nothing) the length the file's header gives.
     */
    static String wav(int millis) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        int rate = 8000, data = rate * millis / 1000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0});
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate));
            out.write(new byte[] {1, 0, 8, 0});
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            int ms = (int) ((in.length() - 44) * 1000 / byteRate);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        return file.getPath();
    }

    /** Records prepared (starting playback) and completion with its position. */
    static <P extends CZMusicPlayer> P listen(final P player, final List<String> events) {
        player.setOnPreparedListener(new CZMusicPlayer.OnPreparedListener() {
            public void onPrepared(CZMusicPlayer mp) {
                events.add(mp == player ? "prepared" : "other player");
                mp.start();
            }
        });
        player.setOnCompletionListener(new CZMusicPlayer.OnCompletionListener() {
            public void onCompletion(CZMusicPlayer mp) {
                events.add("completed at " + mp.getPosition());
            }
        });
        return player;
    }

    @Test
    public void playsALocalFileAndReportsPreparedAndCompletion() throws IOException {
        final List<String> events = new ArrayList<String>();
        final CZMusicPlayer player = listen(new SystemMusicPlayer(), events);
        ((SystemMusicPlayer) player).setDataSource(wav(500));
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, player.getMusicDuration());
        assertEquals(true, player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("prepared", "completed at 500"), events);
    }

    @Test
    public void errorsGoToTheListenerWhoseAnswerDecidesCompletion() throws IOException {
        final List<String> events = new ArrayList<String>();
        SystemMusicPlayer player = new SystemMusicPlayer();
        player.setDataSource(wav(500));
        player.prepare();
        player.setOnCompletionListener(new CZMusicPlayer.OnCompletionListener() {
            public void onCompletion(CZMusicPlayer mp) {
                events.add("completed");
            }
        });
        // no error listener: the error counts as handled
        player.setOnErrorListener((CZMusicPlayer.OnErrorListener) null);
        shadowOf(player).invokeErrorListener(1, -1004);
        assertEquals(Arrays.asList(), events);

        player.setOnErrorListener(new CZMusicPlayer.OnErrorListener() {
            public boolean onError(CZMusicPlayer mp, int what, int extra) {
                events.add("error " + what + " " + extra);
                return false;
            }
        });
        shadowOf(player).invokeErrorListener(1, -1004);
        assertEquals(Arrays.asList("error 1 -1004", "completed"), events);
    }

    @Test
    public void vitamioPlayerReportsPreparedAndCompletionAtTheFilesLength() throws Exception {
        final List<String> events = new ArrayList<String>();
        final VitamioMusicPlayer player = listen(new VitamioMusicPlayer(RuntimeEnvironment.getApplication()), events);
        player.setDataSource(com.brimeno.zzplayer.view.VitamioPlayerActivityTest.mp4("tone.m4a", 700, 0, 0).getPath());
        player.prepareAsync();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(700, player.getMusicDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(Arrays.asList("prepared", "completed at 700"), events);
    }
}
