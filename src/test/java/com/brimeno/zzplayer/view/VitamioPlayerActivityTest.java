/*
 * Robolectric tests for VitamioPlayerActivity on small MP4 files written with mp4parser, opened
 * with the same intent extras the playlist player sends. mp4() writes only a moov box with a movie
 * header and one video track, from which the player reads the duration and frame size. register()
 * and row() go through PlayerDB so saved positions can be read back. play() builds the activity
 * and polls until playback starts, the activity finishes, or a dialog appears. advance() moves
 * Robolectric's clock so positions progress, and states() collects the player-state flags from the
 * application's sent broadcasts. The cases cover position saving, the restore-position setting,
 * completion, a missing file, playlist next/previous, side-car subtitles, the seek gesture and the
 * outlined text view.
 */
package com.brimeno.zzplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;

import com.brimeno.android.vo.IVideo;
import com.brimeno.zzplayer.MainApplication;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.widget.OutlineTextView;

import io.vov.vitamio.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The player screen driven by the intent PlaylistPlayer sends, on real MP4 files. */
@RunWith(RobolectricTestRunner.class)
public class VitamioPlayerActivityTest {
    /**
     * Application context shared by the helpers; SettingsConf and PlayerDB are both opened on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** An MP4 file with a movie header of the given length and a video track of the given size. */
    public static File mp4(String name, long millis, int width, int height) throws Exception {
        // Files go under Movies/ in external storage. Parent directories are created first because
        // a fresh test environment may not have them.
        File f = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        f.getParentFile().mkdirs();
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        // A timescale of 1000 units per second makes durations milliseconds. For example,
        // mp4("a.mp4", 10000, …) yields the 10000 ms the first test reads from getDuration().
        mvhd.setTimescale(1000);
        mvhd.setDuration(millis);
        moov.addBox(mvhd);
        TrackBox trak = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setCreationTime(new Date());
        tkhd.setModificationTime(new Date());
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        trak.addBox(tkhd);
        MediaBox mdia = new MediaBox();
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(new Date());
        mdhd.setModificationTime(new Date());
        mdhd.setTimescale(1000);
        mdia.addBox(mdhd);
        HandlerBox hdlr = new HandlerBox();
        // The "vide" handler type marks the track as video in the MP4 format.
        hdlr.setHandlerType("vide");
        mdia.addBox(hdlr);
        trak.addBox(mdia);
        moov.addBox(trak);
        // getBox writes the moov box and its nested boxes to the channel. try-with-resources
        // closes the stream before the file is played.
        try (FileChannel out = new FileOutputStream(f).getChannel()) {
            moov.getBox(out);
        }
        return f;
    }

    private PlayerDB.Media register(File f) {
        PlayerDB.Media m = new PlayerDB.Media();
        m.setData(f.getAbsolutePath());
        m.setFolder(f.getParent());
        m.setTitle(f.getName());
        // After storing, the row is read back through row(), so the caller gets the object as the
        // library lists it.
        PlayerDB.updateMedia(context, m);
        return row(f);
    }

    /** The file's row as the library lists it. */
    private PlayerDB.Media row(File f) {
        // Matches by absolute path within the file's folder. Returns null when the file is not
        // listed.
        for (Object m : PlayerDB.getMedias(context, f.getParent()))
            if (((PlayerDB.Media) m).getData().equals(f.getAbsolutePath()))
                return (PlayerDB.Media) m;
        return null;
    }

    /** The intent PlaylistPlayer sends. */
    private Intent intent(File f, long position, boolean playlist, boolean first) {
        // The extra keys are written as literals, so these tests depend on the exact keys the
        // activity reads. ISPLAYLIST and ISFIRST feed the "first" restore setting.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), context, VitamioPlayerActivity.class);
        i.putExtra("com.brimeno.android.EXTRA_TITLE", f.getName());
        i.putExtra("com.brimeno.android.EXTRA_POSITION", position);
        i.putExtra("com.brimeno.android.EXTRA_ISPLAYLIST", playlist);
        i.putExtra("com.brimeno.android.EXTRA_ISFIRST", first);
        i.putExtra("com.brimeno.android.EXTRA_NOTIFY", true);
        i.putExtra("com.brimeno.android.EXTRA_CALLER", context.getPackageName());
        return i;
    }

    private VitamioPlayerActivity play(Intent intent) throws Exception {
        ActivityController<VitamioPlayerActivity> c =
                Robolectric.buildActivity(VitamioPlayerActivity.class, intent).setup();
        VitamioPlayerActivity a = c.get();
        // Polls for one of three outcomes: playing, finishing after an error, or the
        // restore-question dialog. This lets play() return in every case the tests cover.
        waitFor(() -> a.videoView.isInPlaybackState() || a.isFinishing()
                || ShadowDialog.getLatestDialog() != null);
        return a;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 1500 rounds of 10 ms, about 15 seconds. The last idle and assert turn a timeout
        // into a test failure.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Positions move on with the frames Robolectric's clock runs. */
    private static void assertNear(long expected, long actual) {
        // Accepts a value from expected up to, but not including, expected + 100. For 3000 this is
        // 3000 to 3099, so a position behind the clock fails.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private static void advance(long millis) {
        // idleFor moves the looper's clock forward and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The player-state flags broadcast so far. */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        // Scans every broadcast sent so far in the test and keeps only the player action. A
        // missing flag shows as -1.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.brimeno.android.ACTION_VIDEO_PLAYER".equals(i.getAction()))
                states.add(i.getIntExtra("com.brimeno.android.EXTRA_FLAGS", -1));
        return states;
    }

    /** A view of the controller's popup windows. */
    private static View popupView(int id) {
        // The controller's buttons live in popup windows outside the activity's view tree, so
        // every window root is searched. Returns null when none holds the id.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null)
                return v;
        }
        return null;
    }

    @Test
    public void localFilePlaysAndItsPositionIsSaved() throws Exception {
        // External storage is reported as mounted because this test writes a snapshot there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = mp4("a.mp4", 10000, 320, 240);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ((MainApplication) context).getPlayer().play(library, new IVideo[] { register(f) }, 0);
        VitamioPlayerActivity a = play(shadowOf(library).getNextStartedActivity());
        assertTrue(a.videoView.isPlaying());
        assertEquals(10000, a.videoView.getDuration());
        assertEquals(320, a.videoView.getVideoWidth());
        advance(3000);
        // 3000 ms of clock time gives a position of about 3000.
        assertNear(3000, a.videoView.getCurrentPosition());

        // A touch on the progress view comes before the snapshot button is looked up among the
        // controller's popups.
        a.findViewById(android.R.id.progress).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        popupView(R.id.mediacontroller_snapshot).performClick();
        // The name joins the video's base name with its position in minutes and seconds: at about
        // 3000 ms this gives 00_03.
        File shot = new File(Environment.getExternalStorageDirectory(), "ZZPlayer/ZZSnapshot/a-00_03.jpg");
        waitFor(shot::isFile);
        waitFor(() -> "Snapshot saved".equals(ShadowToast.getTextOfLatestToast()));

        // Leaving with back saves the position. The row's stored position, the last-video setting
        // and the last broadcast flag are then checked.
        a.onBackPressed();
        waitFor(a::isFinishing);
        assertNear(3000, row(f).getPosition());
        assertEquals(f.getAbsolutePath(), new SettingsConf(context).getLastVideo());
        assertEquals(2, (int) states().get(states().size() - 1));
    }

    @Test
    public void restorePosFollowsTheSetting() throws Exception {
        File f = mp4("b.mp4", 10000, 320, 240);
        // Expected result per round: "yes" restores 4000. "no" starts at 0. "first" restores only
        // when the intent marks the first item, so round 3 gives 4000 and round 4 gives 0.
        String[] setting = { "yes", "no", "first", "first" };
        boolean[] first = { false, false, true, false };
        long[] expected = { 4000, 0, 4000, 0 };
        for (int i = 0; i < setting.length; i++) {
            new SettingsConf(context).setRestorePos(setting[i]);
            VitamioPlayerActivity a = play(intent(f, 4000, true, first[i]));
            assertNear(expected[i], a.videoView.getCurrentPosition());
            // Each round's player is stopped before the next one is built on the same file.
            a.videoView.stopPlayback();
        }
    }

    @Test
    public void restorePosAskShowsTheQuestionAndCanRememberTheAnswer() throws Exception {
        File f = mp4("c.mp4", 10000, 320, 240);
        new SettingsConf(context).setRestorePos("ask");
        // With "ask", play() returns as soon as the question dialog is shown.
        VitamioPlayerActivity a = play(intent(f, 4000, false, false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a.videoView::isPlaying);
        assertNear(4000, a.videoView.getCurrentPosition());
        assertEquals("yes", new SettingsConf(context).getRestorePos());
    }

    @Test
    public void completionStoresPositionZero() throws Exception {
        File f = mp4("d.mp4", 5000, 320, 240);
        register(f);
        // Stored position 2500 in a 5000 ms file. Advancing 2600 ms runs past the end (5100 >
        // 5000), so completion finishes the activity and resets the stored position to 0.
        PlayerDB.updatePlayPosition(context, f.getAbsolutePath(), 2500);
        new SettingsConf(context).setRestorePos("yes");
        VitamioPlayerActivity a = play(intent(f, 2500, false, false));
        advance(2600);
        waitFor(a::isFinishing);
        assertEquals(0, row(f).getPosition());
        assertEquals(7, (int) states().get(states().size() - 1));
    }

    @Test
    public void missingFileEndsPlaybackWithErrorState() throws Exception {
        // This file is never created, so opening it must fail.
        File f = new File(Environment.getExternalStorageDirectory(), "Movies/gone.mp4");
        VitamioPlayerActivity a = play(intent(f, 0, true, false));
        // play() already returned once the activity finished. The error flag may arrive later, so
        // both conditions are awaited.
        waitFor(() -> a.isFinishing() && states().contains(8));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        File f1 = mp4("e1.mp4", 10000, 320, 240), f2 = mp4("e2.mp4", 10000, 320, 240);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ((MainApplication) context).getPlayer().play(library,
                new IVideo[] { register(f1), register(f2) }, 0);
        VitamioPlayerActivity a = play(shadowOf(library).getNextStartedActivity());
        // With two items and the first playing, the next button is shown.
        assertEquals(View.VISIBLE, popupView(R.id.mediacontroller_next).getVisibility());
        popupView(R.id.mediacontroller_next).performClick();
        waitFor(() -> states().contains(5));
        // The next intent is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(f2), next.getData());

        // The second player goes back with the previous button. Both players must then have
        // finished.
        VitamioPlayerActivity b = play(next);
        popupView(R.id.mediacontroller_prev).performClick();
        waitFor(() -> states().contains(6));
        assertEquals(Uri.fromFile(f1), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getData());
        waitFor(() -> a.isFinishing() && b.isFinishing());
    }

    @Test
    public void subtitleFileBesideTheVideoIsFoundAndShown() throws Exception {
        File f = mp4("movie.mp4", 10000, 320, 240);
        // The .srt file shares the video's base name in the same folder. Its one cue runs from
        // 1.000 s to 2.500 s.
        try (FileOutputStream out = new FileOutputStream(new File(f.getParent(), "movie.srt"))) {
            out.write("1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n".getBytes("UTF-8"));
        }
        VitamioPlayerActivity a = play(intent(f, 0, false, false));
        waitFor(() -> a.subtitleTracks.size() == 1
                && popupView(R.id.mediacontroller_subtitle).getVisibility() == View.VISIBLE);
        assertEquals("movie.srt", ((MediaFormat) a.subtitleTracks.valueAt(0)).getString("title"));
        // At 1500 ms the cue is showing. At 3000 ms it has ended, so the subtitle text is empty.
        advance(1500);
        assertEquals("Hello there", a.subtitleText.getText().toString());
        advance(1500);
        assertEquals("", a.subtitleText.getText().toString());
    }

    @Test
    public void seekGestureBackToTheStartSeeksThere() throws Exception {
        File f = mp4("g.mp4", 10000, 320, 240);
        VitamioPlayerActivity a = play(intent(f, 0, false, false));
        advance(2000);
        // From about 2000 ms, a drag of a whole screen to the left reaches past the start. The
        // exact lower bound of assertNear then requires a position of 0.
        a.seekWhileDragging(-1f); // a drag left across the whole screen
        a.hideSubtitleMessage();
        assertNear(0, a.videoView.getCurrentPosition());
    }

    /** The controller's outlined info text: as wide as its text, kept to the given size, in its colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void outlineTextIsSizedByItsTextAndDrawn() {
        // The class uses native graphics mode, so draw() produces real pixels for the comparison
        // below.
        OutlineTextView v = new OutlineTextView(context);
        v.setText((CharSequence) "0:42");
        v.measure(0, 0);
        // Measured with unspecified specs (0, 0), the view comes out wider than the bare text
        // width.
        assertTrue(v.getMeasuredWidth() > v.getPaint().measureText("0:42"));

        v.layout(0, 0, 100, 50);
        Bitmap shown = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shown));
        // The drawn bitmap must differ from a blank one of the same size, so something was
        // painted.
        assertTrue(!shown.sameAs(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        v.setText((CharSequence) "0:42 of 1:05:00, buffering");
        // Even for long text, an EXACTLY width of 40 is kept, and an AT_MOST height of 30 caps the
        // measured height.
        int exact = View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY);
        v.measure(exact, View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.AT_MOST));
        assertEquals(40, v.getMeasuredWidth());
        assertEquals(30, v.getMeasuredHeight());
    }
}
