/*
 * Drives the application's PlaylistPlayer as the player screen would. play() opens the chosen
 * item, and the tests read the started intent. report() then broadcasts a player state, idles the
 * main looper so the player's receiver runs, and reads which item the player opened next. The
 * assertions fix how previous, next, completed and error states move through a list or end it, and
 * how a stopped stream's position is written back to its stored row.
 */
package com.brimeno.zzplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.zzplayer.MainApplication;
import com.brimeno.zzplayer.data.PlayerDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules, through the player the application made and registered. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayerTest {
    /**
     * JUnit makes a new instance for each test, so these fields are built afresh each time; the
     * player is the one the application holds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistPlayer player = ((MainApplication) app).getPlayer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Three kinds of address: a file path with a space in it, an http URL with a saved position of
     * 2500, and a content URI.
     */
    private final IVideo[] videos = { video("/sdcard/Movies/a b.mp4", "a", 0),
            video("http://example.com/b.mp4", "b", 2500), video("content://media/c", "c", 0) };

    private static IVideo video(String url, String title, long position) {
        IVideo v = new Video();
        v.setUrl(url);
        v.setTitle(title);
        v.setPosition(position);
        return v;
    }

    /** The player screen reports a state; returns the title of the video started next, if any. */
    private String report(int state) {
        app.sendBroadcast(new Intent(PlaylistPlayer.ACTION_VIDEO_PLAYER)
                .putExtra(PlaylistPlayer.EXTRA_FLAGS, state));
        shadowOf(Looper.getMainLooper()).idle();
        // Later items are read from the application's queue; the NEW_TASK check below is what
        // starting an activity from a non-activity context needs.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Each default is chosen so that a missing extra fails: ISFIRST defaults to true here.
        assertFalse(next.getBooleanExtra(PlaylistPlayer.EXTRA_ISFIRST, true));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next.getStringExtra(PlaylistPlayer.EXTRA_TITLE);
    }

    @Test
    public void playOpensThePlayerOnTheItem() {
        // Index 1 picks the http item, so the intent carries its URL, title b and position 2500,
        // plus the app's package as caller.
        player.play(activity, videos, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/b.mp4", intent.getDataString());
        assertEquals("com.brimeno.zzplayer.view.VitamioPlayerActivity",
                intent.getComponent().getClassName());
        assertEquals("b", intent.getStringExtra(PlaylistPlayer.EXTRA_TITLE));
        assertEquals(2500L, intent.getLongExtra(PlaylistPlayer.EXTRA_POSITION, -1));
        assertTrue(intent.getBooleanExtra(PlaylistPlayer.EXTRA_ISPLAYLIST, false));
        assertTrue(intent.getBooleanExtra(PlaylistPlayer.EXTRA_ISFIRST, false));
        assertTrue(intent.getBooleanExtra(PlaylistPlayer.EXTRA_NOTIFY, false));
        assertEquals(app.getPackageName(), intent.getStringExtra(PlaylistPlayer.EXTRA_CALLER));

        // A one-item array turns ISPLAYLIST off, and the file path comes through as the data
        // string unchanged, space included.
        player.play(activity, new IVideo[] { videos[0] }, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("/sdcard/Movies/a b.mp4", intent.getDataString());
        assertFalse(intent.getBooleanExtra(PlaylistPlayer.EXTRA_ISPLAYLIST, true));
    }

    @Test
    public void playerStatesMoveThroughOrEndTheList() {
        player.play(activity, videos, 1);
        // Takes the intent that opened the first item off the activity's queue before the states
        // are reported.
        shadowOf(activity).getNextStartedActivity();
        // Starting at index 1 (b): previous opens a, next goes back to b, completed moves on to c.
        assertEquals("a", report(PlaylistPlayer.STATE_PREVIOUS));
        assertEquals("b", report(PlaylistPlayer.STATE_NEXT));
        assertEquals("c", report(PlaylistPlayer.STATE_COMPLETED));
        // past the end the list is done: later states start nothing
        assertNull(report(PlaylistPlayer.STATE_COMPLETED));
        assertNull(report(PlaylistPlayer.STATE_PREVIOUS));

        player.play(activity, videos, 0);
        shadowOf(activity).getNextStartedActivity();
        // At index 0 a previous state opens nothing, and a next state after it opens nothing
        // either, so stepping back before the first item ends the list.
        assertNull(report(PlaylistPlayer.STATE_PREVIOUS));
        assertNull(report(PlaylistPlayer.STATE_NEXT));

        player.play(activity, videos, 0);
        shadowOf(activity).getNextStartedActivity();
        // An error state opens nothing and leaves the list ended, so the next state after it is
        // ignored too.
        assertNull(report(PlaylistPlayer.STATE_ERROR));
        assertNull(report(PlaylistPlayer.STATE_NEXT));
    }

    @Test
    public void aStoppedStreamKeepsItsPositionInItsRow() {
        PlayerDB.StreamVideo stream = new PlayerDB.StreamVideo();
        stream.setUrl("http://example.com/live.mp4");
        stream.setTitle("live");
        // The stream is stored first, so it has a row for the player to write the position into.
        PlayerDB.updateStreamVideo(app, stream);
        player.play(activity, new IVideo[] { stream }, 0);

        // The row read back must hold exactly the position sent with state value 2.
        app.sendBroadcast(new Intent(PlaylistPlayer.ACTION_VIDEO_PLAYER)
                .putExtra(PlaylistPlayer.EXTRA_FLAGS, 2).putExtra(PlaylistPlayer.EXTRA_POSITION, 61000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000L, ((PlayerDB.StreamVideo) PlayerDB.getOnlineVideos(app).get(0)).getPosition());
    }
}
