/*
 * Robolectric tests that drive the streams section of MainActivity from its drawer. They check
 * that entries added through the options-menu dialog are stored in PlayerDB and listed newest
 * first, and that the list's action mode plays, edits or deletes the checked rows. Each test
 * starts from the activity built in open(). After each change the test calls waitForRows, which
 * polls and idles the main looper until the fragment's adapter holds the expected count, because
 * the list is refilled by a query task. Row text is read only after row() lays the list out. The
 * player launch is read from the activity's started intents.
 */
package com.brimeno.zzplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.compat.CompatListView;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.PlaylistPlayer;
import com.brimeno.zzplayer.data.PlayerDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stream videos: the list, the add/edit dialog, and the selection mode's play / edit / delete. */
@RunWith(RobolectricTestRunner.class)
public class StreamVideosFragmentTest {
    /**
     * Set by open() before each test. The fragment and the list both come from the activity that
     * is current at that point.
     */
    private MainActivity activity;
    private StreamVideosFragment fragment;
    private CompatListView list;

    /** From the launcher to the drawer's stream section. */
    @Before
    public void open() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Work posted during setup runs only when the paused main looper is idled, so it is
        // drained before the drawer click.
        idle();
        // The drawer click replaces the fragment. The idle that follows lets that transaction
        // commit, so findFragmentById returns the stream fragment rather than the previous one.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list))
                .performItemClick(MainActivity.SECTION_STREAMS);
        idle();
        fragment = (StreamVideosFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_id);
        // The cast to CompatListView gives access to getActionMode(), which check() and the
        // assertions use.
        list = (CompatListView) fragment.getView().findViewById(android.R.id.list);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the query task to put this many rows in the list. */
    private void waitForRows(int rows) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart, for about 4 seconds. If the count never matches,
        // the assertEquals below fails and reports the count actually reached.
        for (int i = 0; i < 200 && fragment.adapter.getCount() != rows; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(rows, fragment.adapter.getCount());
        // One more idle runs anything posted after the adapter changed, before the caller reads
        // views.
        idle();
    }

    private void fillDialog(String url, String title) {
        idle();
        // Takes the most recently shown alert dialog, so the add or edit dialog must be the last
        // one opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null url leaves the URL field as the dialog filled it in. The title is always written,
        // so an empty string clears it.
        if (url != null)
            ((EditText) dialog.findViewById(R.id.txtStreamUrl)).setText(url);
        ((EditText) dialog.findViewById(R.id.txtStreamTitle)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void add(String url, String title, int rowsAfter) throws InterruptedException {
        // The newest-first order depends on this entry's token being later than the previous
        // add's. Two adds in the same millisecond could tie.
        Thread.sleep(2); // a later date token
        shadowOf(activity).clickMenuItem(R.id.menu_stream_add);
        fillDialog(url, title);
        waitForRows(rowsAfter);
    }

    private String row(int position, int textId) {
        // Under Robolectric the list has no children until it is measured and laid out, and
        // getChildAt would return null. The position is a child index, which equals the adapter
        // position only while the list shows its top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    private ActionMode check(int... positions) {
        // A long click on the first position starts the action mode with that row checked. Later
        // clicks, made while the mode is on, toggle checks instead of playing.
        list.getOnItemLongClickListener().onItemLongClick(list, null, positions[0], 0);
        for (int i = 1; i < positions.length; i++)
            list.performItemClick(null, positions[i], 0);
        return list.getActionMode();
    }

    /** The player screen that was opened: the video's URL, title and saved position. */
    private void assertPlayed(String url, String title) {
        // getNextStartedActivity consumes the intent. The final null check proves exactly one
        // activity was started. The default of -1 means the 0 position must have been sent
        // explicitly.
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(Uri.parse(url), played.getData());
        assertEquals(title, played.getStringExtra(PlaylistPlayer.EXTRA_TITLE));
        assertEquals(0L, played.getLongExtra(PlaylistPlayer.EXTRA_POSITION, -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private List<String> storedUrls() {
        List<String> urls = new ArrayList<String>();
        // Reads PlayerDB directly rather than the adapter, so the check covers what was stored.
        for (Object o : PlayerDB.getOnlineVideos(activity))
            urls.add(((PlayerDB.StreamVideo) o).getUrl());
        return urls;
    }

    @Test
    public void addedUrlsAreListedNewestFirst() throws Exception {
        // With no entries yet, the empty view appears only after the initial query finishes, so it
        // is polled like the rows.
        android.view.View empty = fragment.getView().findViewById(R.id.media_empty);
        for (int i = 0; i < 200 && empty.getVisibility() != android.view.View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
        add("http://media.example/clip.mp4", "Clip", 1);
        add("http://www.youtube.com/watch?v=abc123", "", 2);

        // The entry added second is row 0, the newest.
        assertEquals("http://www.youtube.com/watch?v=abc123", row(0, android.R.id.text2));
        assertEquals("http://www.youtube.com/watch?v=abc123", row(0, android.R.id.text1));
        assertEquals("Clip", row(1, android.R.id.text1));
        assertEquals("http://media.example/clip.mp4", row(1, android.R.id.text2));

        // Outside the action mode, a plain click plays the row. Row 1 is the older Clip entry.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertPlayed("http://media.example/clip.mp4", "Clip");
    }

    @Test
    public void editUpdatesTheSameRow() throws Exception {
        add("http://media.example/a.mp4", "A", 1);
        add("http://media.example/b.mp4", "B", 2);
        // Adapter position 1 is A, the older entry. Its id is kept to show the edit updates that
        // row rather than inserting a new one.
        long id = ((PlayerDB.StreamVideo) fragment.adapter.getItem(1)).getId();

        ActionMode mode = check(1);
        mode.getMenu().performIdentifierAction(R.id.aciton_stream_edit, 0);
        // Both fields are replaced, so the URL and the title change together.
        fillDialog("http://media.example/a2.mp4", "A2");
        // The count stays 2: an edit must not add a row.
        waitForRows(2);

        assertNull(list.getActionMode());
        // The database list is in the same newest-first order, so A stays at index 1.
        PlayerDB.StreamVideo edited = (PlayerDB.StreamVideo) PlayerDB.getOnlineVideos(activity).get(1);
        assertEquals(id, edited.getId());
        assertEquals("A2", edited.getTitle());
        assertEquals("http://media.example/a2.mp4", edited.getUrl());
        assertEquals("A2", row(1, android.R.id.text1));
    }

    @Test
    public void deleteRemovesOnlyTheCheckedRows() throws Exception {
        add("http://media.example/a.mp4", "A", 1);
        add("http://media.example/b.mp4", "B", 2);
        add("http://media.example/c.mp4", "C", 3);

        // Rows 0 and 2 are C and A in newest-first order. Deleting them must leave only B.
        ActionMode mode = check(0, 2);
        mode.getMenu().performIdentifierAction(R.id.aciton_media_del, 0);
        waitForRows(1);

        assertNull(list.getActionMode());
        assertEquals(1, storedUrls().size());
        assertEquals("http://media.example/b.mp4", storedUrls().get(0));
        assertEquals("B", row(0, android.R.id.text1));
    }

    @Test
    public void playAndEditActOnOneCheckedRowOnly() throws Exception {
        add("http://media.example/a.mp4", "A", 1);
        add("http://media.example/b.mp4", "B", 2);

        // With two rows checked, play and edit are hidden because each acts on a single video.
        ActionMode mode = check(0, 1);
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.aciton_media_play).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.aciton_stream_edit).isVisible());

        // Clicking row 0 (B) again unchecks it, leaving only row 1 (A). Play and edit come back.
        list.performItemClick(null, 0, 0);
        assertTrue(mode.getMenu().findItem(R.id.aciton_media_play).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.aciton_stream_edit).isVisible());
        assertEquals("1 selected", mode.getTitle().toString());

        // Play uses the one checked row, A, and the action mode ends with it.
        mode.getMenu().performIdentifierAction(R.id.aciton_media_play, 0);
        assertPlayed("http://media.example/a.mp4", "A");
        assertNull(list.getActionMode());
    }
}
