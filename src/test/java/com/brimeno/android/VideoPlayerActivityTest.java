/*
 * Drives VideoPlayerActivity under Robolectric with a static playlist and a recording listener,
 * and checks three things: the order of listener callbacks, how playback moves on after
 * completion, and when the activity finishes. Each test fills Playlist.sVideos and registers the
 * static listener before building the activity, because both are read during setup. tearDown
 * clears both, so no test sees another's entries. The shadow VideoView stands in for the player:
 * tests fire its completion and error listeners by hand and read back the URI it was given.
 */
package com.brimeno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.android.widget.CustomVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /** Writes down each hook; prepareStart answers with {@code direct}. */
    static class Hooks implements VideoPlayerActivity.VideoPlayPauseListener {
        /**
         * Tests compare this whole list, so a missing, extra or reordered hook fails the
         * assertion.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * When false, the entry is held without a URI until the test answers through pending.
         */
        boolean direct = true;
        /**
         * The listener from the latest prepareStart; calling onPrepared or onError on it continues
         * the held playlist.
         */
        VideoPlayerActivity.VideoPreparedListener pending;

        public void initalize(VideoPlayerActivity a) { calls.add("init"); }
        public void onVideoPlay(VideoPlayerActivity a, IVideo v) { calls.add("play " + v.getTitle()); }
        public void onVideoPause(VideoPlayerActivity a, IVideo v) { calls.add("pause " + v.getTitle()); }
        public void onFinish(IVideo v) { calls.add("finish " + v.getTitle()); }
        public void onStop(VideoPlayerActivity a, IVideo v) { calls.add("stop " + v.getTitle()); }
        public boolean prepareStart(VideoPlayerActivity a, IVideo v, VideoPlayerActivity.VideoPreparedListener l) {
            calls.add("prepare " + v.getTitle());
            pending = l;
            return direct;
        }
    }

    /**
     * The URL is derived from the title, e.g. "a" gives /sdcard/Movies/a.mp4, which the tests
     * compare with the URI the view was handed.
     */
    static Video video(String title) {
        Video v = new Video();
        v.setTitle(title);
        v.setUrl("/sdcard/Movies/" + title + ".mp4");
        return v;
    }

    /**
     * Entries and listener must be in place before setup(), which runs the lifecycle through
     * resume; the tests expect the first entry to be started by then. Passing no titles leaves the
     * playlist empty.
     */
    static VideoPlayerActivity start(Hooks hooks, String... titles) {
        for (String t : titles) {
            VideoPlayerActivity.Playlist.sVideos.add(video(t));
        }
        VideoPlayerActivity.setVideoPlayPauseListener(hooks);
        return Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
    }

    /**
     * The shadow exposes the URI set on the view and the completion and error listeners the
     * activity registered.
     */
    static ShadowVideoView view(VideoPlayerActivity activity) {
        return shadowOf((CustomVideoView) activity.findViewById(R.id.core_videoview));
    }

    @After
    public void tearDown() {
        // Both are static and outlive the activity, so they are cleared after every test.
        VideoPlayerActivity.setVideoPlayPauseListener(null);
        VideoPlayerActivity.Playlist.reset();
    }

    @Test
    public void playsThePlaylistInOrderAndCallsTheHooks() {
        Hooks hooks = new Hooks();
        VideoPlayerActivity activity = start(hooks, "a", "b");
        ShadowVideoView view = view(activity);
        assertEquals("/sdcard/Movies/a.mp4", view.getVideoURIString());
        assertEquals("a", activity.titleView.getText().toString());
        ((CustomVideoView) activity.findViewById(R.id.core_videoview)).pause();
        // A null player is enough here; completing entry a yields "stop a", then the prepare and
        // play of b.
        view.getOnCompletionListener().onCompletion(null);
        assertEquals("/sdcard/Movies/b.mp4", view.getVideoURIString());
        // Completing the last entry gives "stop b" and "finish b", finishes the activity and
        // empties the playlist.
        view.getOnCompletionListener().onCompletion(null);

        assertEquals(Arrays.asList("init", "prepare a", "play a", "pause a", "stop a", "prepare b", "play b",
                "stop b", "finish b"), hooks.calls);
        assertTrue(activity.isFinishing());
        assertTrue(VideoPlayerActivity.Playlist.sVideos.isEmpty());
    }

    @Test
    public void prepareStartCanHoldPlaybackAndGiveAnotherUrlOrSkip() {
        Hooks hooks = new Hooks();
        hooks.direct = false;
        VideoPlayerActivity activity = start(hooks, "a", "b");
        ShadowVideoView view = view(activity);
        // While prepareStart holds playback, no URI has been set on the view.
        assertEquals(null, view.getVideoURIString());

        // onError skips the held entry: the hooks go straight to "prepare b" with no play or stop
        // for a.
        hooks.pending.onError("/sdcard/Movies/a.mp4");
        // onPrepared may pass a URL other than the entry's own, and the view plays the one passed.
        hooks.pending.onPrepared("http://media.example/b.mp4");
        assertEquals("http://media.example/b.mp4", view.getVideoURIString());
        assertEquals(Arrays.asList("init", "prepare a", "prepare b", "play b"), hooks.calls);
        assertFalse(activity.isFinishing());

        // a player error on the last entry closes the player and is left unhandled
        assertFalse(view.getOnErrorListener().onError(null, 1, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyPlaylistClosesThePlayer() {
        Hooks hooks = new Hooks();
        // No titles: setup finishes the activity and only the init hook runs.
        VideoPlayerActivity activity = start(hooks);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("init"), hooks.calls);
    }

    @Test
    public void stateSavedBeforeStopKeepsThePlayingPosition() {
        // No listener is registered here; tearDown still resets the playlist.
        VideoPlayerActivity.Playlist.sVideos.add(video("a"));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        ((CustomVideoView) controller.get().findViewById(R.id.core_videoview)).seekTo(5000);
        // platforms before 9 save the state between onPause and onStop
        Bundle state = new Bundle();
        // The bundle is filled before stop, so a position stored only in onStop would be missing
        // from it and the check below would fail.
        controller.pause().saveInstanceState(state).stop();
        // setup(state) runs create and restoreInstanceState with the bundle on a fresh instance,
        // which is expected to seek back to 5000 ms.
        VideoPlayerActivity again = Robolectric.buildActivity(VideoPlayerActivity.class).setup(state).get();
        assertEquals(5000, ((CustomVideoView) again.findViewById(R.id.core_videoview)).getCurrentPosition());
    }
}
