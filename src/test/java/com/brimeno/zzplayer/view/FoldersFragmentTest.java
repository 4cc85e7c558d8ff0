/*
 * Drives the library screens reached from the launcher: the folder list, a folder's videos, search
 * results and delete. Before each test, four files are written in three folders on Robolectric's
 * external storage. The first-run dialog or scanAll runs the scanner over them, so the database
 * has rows before the activity lists them. waitFor idles the main looper and polls a condition for
 * about 10 seconds, then fails. current and listed read whatever fragment the container holds at
 * that moment, so each test's steps (scan, launch, open a folder, act) must run in order.
 */
package com.brimeno.zzplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.SettingsActivity;
import com.brimeno.zzplayer.data.MediaScannerService;
import com.brimeno.zzplayer.data.MediaScannerServiceTest;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.data.Suggestions;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The library from the launcher: folders, a folder's videos, search, delete. */
@RunWith(RobolectricTestRunner.class)
public class FoldersFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Set before each test by files() and located in adapters by path.
     */
    private File alpha1, alpha2;

    @Before
    public void files() throws Exception {
        // Alpha gets two videos and Beta and Zoo one each, which the folder counts below check.
        MediaScannerServiceTest.write(new File(root, "Zoo/zebra.mp4"), 300);
        alpha1 = MediaScannerServiceTest.write(new File(root, "Alpha/holiday beach.mp4"), 300);
        // 61500 ms at 320 by 240, shown as 1:01 and "320 x 240".
        alpha2 = MediaScannerServiceTest.writeMp4(new File(root, "Alpha/birthday.mp4"), 61500, 320, 240);
        MediaScannerServiceTest.write(new File(root, "Beta/b.mkv"), 300);
    }

    /** Robolectric has no MediaStore provider: one under its authority that holds no rows. */
    public static class EmptyMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every operation finds or changes nothing, so any query or change under this authority
         * has no effect.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Idles the looper before each check so posted results land first; after 500 rounds of 20 ms
     * it fails with "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private void scanAll() throws Exception {
        // Scans the whole external storage root, covering all three folders.
        MediaScannerServiceTest.scan(app, new Intent(app, MediaScannerService.class)
                .putExtra("com.brimeno.android.EXTRA_DIRECTORIES", new String[] { root.getAbsolutePath() }));
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static Fragment current(MainActivity activity) {
        // Whatever fragment the main container holds now, which changes as a test navigates.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id);
    }

    /** Waits until the fragment's list holds count rows and returns its adapter. */
    private static ListAdapter listed(final Fragment fragment, final int count) throws Exception {
        // The list is looked up once, and its adapter is read afresh on each poll.
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
        return list.getAdapter();
    }

    private static int indexOf(ListAdapter adapter, File file) {
        // The position is found by path, since the rows are not assumed to follow file order.
        int i = 0;
        while (!((PlayerDB.Media) adapter.getItem(i)).getData().equals(file.getPath()))
            i++;
        return i;
    }

    private LibraryFragment openAlpha(MainActivity activity) throws Exception {
        ListView folders = (ListView) current(activity).getView().findViewById(android.R.id.list);
        // Waits for the three folders; Alpha sorts first, so row 0 opens it.
        listed(current(activity), 3);
        folders.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // This cast fails unless the tap put a LibraryFragment in the container.
        return (LibraryFragment) current(activity);
    }

    /** A second keystroke closes the suggestions the first one opened. */
    private static void assertKeystrokeClosesSuggestions(MenuItem item, SimpleCursorAdapter adapter) {
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        // false only updates the text without submitting, which loads suggestions for it.
        search.setQuery("b", false);
        // Kept so it can be checked after the next keystroke replaces it.
        Cursor first = adapter.getCursor();
        search.setQuery("be", false);
        assertTrue(first.isClosed());
    }

    @Test
    public void firstRunScansStorageAndListsFoldersWithCountsInNameOrder() throws Exception {
        // With no scan done yet, launch shows the first-run dialog, possibly among others, so it
        // is found by its title.
        MainActivity activity = launch();
        AlertDialog offer = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (app.getString(R.string.application_start_title).equals(shadowOf((AlertDialog) dialog).getTitle()))
                offer = (AlertDialog) dialog;
        // Accepting opens SettingsActivity and starts the scan service with a flag to clear
        // thumbnails.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent scan = shadowOf(app).getNextStartedService();
        assertTrue(scan.getBooleanExtra("com.brimeno.android.EXTRA_CLEAR_THUMB", false));
        // The started intent is only recorded, so the test runs it through the scanner itself.
        MediaScannerServiceTest.scan(app, scan);

        ListAdapter adapter = listed(current(activity), 3);
        String[] names = { "Alpha", "Beta", "Zoo" };
        int[] counts = { 2, 1, 1 };
        // Name order gives Alpha, Beta, Zoo, each with its number of videos.
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((HashMap) adapter.getItem(i)).get("name"));
            assertEquals(counts[i], ((HashMap) adapter.getItem(i)).get("count"));
        }
        View row = adapter.getView(0, null, null);
        assertEquals("2 videos", ((TextView) row.findViewById(R.id.lblFolderCount)).getText().toString());

        // Refresh rescans: a folder whose video is gone leaves the list.
        assertTrue(new File(root, "Beta/b.mkv").delete());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        MediaScannerServiceTest.scan(app, shadowOf(app).getNextStartedService());
        // Once Beta is gone, Zoo moves up to index 1.
        assertEquals("Zoo", ((HashMap) listed(current(activity), 2).getItem(1)).get("name"));
    }

    @Test
    public void aFolderListsItsVideosAndATapPlaysOne() throws Exception {
        scanAll();
        MainActivity activity = launch();
        LibraryFragment library = openAlpha(activity);
        // The action bar shows the opened folder's name.
        assertEquals("Alpha", activity.getSupportActionBar().getTitle().toString());
        assertKeystrokeClosesSuggestions(library.searchItem, library.suggestionsAdapter);

        ListAdapter adapter = listed(library, 2);
        int index = indexOf(adapter, alpha2);
        View row = adapter.getView(index, null, null);
        assertEquals("birthday.mp4", ((TextView) row.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("1:01", ((TextView) row.findViewById(R.id.lblTimeLength)).getText().toString());
        // The size is shown as the byte count with a B suffix for a file this small.
        assertEquals(alpha2.length() + "B", ((TextView) row.findViewById(R.id.lblSize)).getText().toString());
        assertEquals("320 x 240", ((TextView) row.findViewById(R.id.lblResolution)).getText().toString());
        // The thumbnail is named by the row's thumb id; the wait passes once the file has content.
        final File thumb = new File(root, "ZZPlayer/.ZZThumbnails/"
                + ((PlayerDB.Media) adapter.getItem(index)).getThumbId() + ".jpg");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thumb.length() > 0;
            }
        });

        ListView list = (ListView) library.getView().findViewById(android.R.id.list);
        list.performItemClick(null, index, index);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("file://" + alpha2.getPath(), play.getDataString());
    }

    @Test
    public void aSearchListsTheMatchesAndSavesTheQuery() throws Exception {
        scanAll();
        MainActivity activity = launch();
        listed(current(activity), 3);
        FoldersFragment folders = (FoldersFragment) current(activity);
        // Checks the folder list's suggestions first, then submits a query.
        assertKeystrokeClosesSuggestions(folders.searchItem, folders.suggestionsAdapter);
        SearchView search = (SearchView) MenuItemCompat.getActionView(folders.searchItem);
        // Submitting swaps in LibrarySearchFragment; only "holiday beach.mp4" matches.
        search.setQuery("beach", true);
        shadowOf(Looper.getMainLooper()).idle();

        LibrarySearchFragment results = (LibrarySearchFragment) current(activity);
        ListAdapter adapter = listed(results, 1);
        assertEquals(alpha1.getPath(), ((PlayerDB.Media) adapter.getItem(0)).getData());
        assertKeystrokeClosesSuggestions(results.searchMenuItem, results.suggestionAdapter);
        // The submitted query is stored; column 2 holds its text.
        try (Cursor recent = Suggestions.getRecentLibrarySuggest(app, "bea")) {
            assertTrue(recent.moveToFirst());
            assertEquals("beach", recent.getString(2));
        }
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        // Registered before the scan so that the delete's media store calls reach this provider.
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
        scanAll();
        MainActivity activity = launch();
        LibraryFragment library = openAlpha(activity);
        ListAdapter adapter = listed(library, 2);
        ListView list = (ListView) library.getView().findViewById(android.R.id.list);
        int index = indexOf(adapter, alpha1);

        // The long click starts the action mode with this row selected; the delete item then asks
        // for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
        library.onActionItemClicked(library.getActionMode(),
                library.getActionMode().getMenu().findItem(R.id.menuDeleteItem));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(alpha1.exists());
        assertEquals(1, adapter.getCount());
        // Three of the four scanned rows remain in the app's own database.
        try (Cursor c = app.getContentResolver().query(PlayerDB.Media.CONTENT_URI,
                new String[] { PlayerDB.Media.COL_DATA }, null, null, null)) {
            assertEquals(3, c.getCount());
        }
        assertEquals(null, library.getActionMode());
    }

    /** A folder's query whose empty result comes in after back has left the folder is dropped. */
    @Test
    public void aResultArrivingAfterLeavingTheFolderIsDropped() throws Exception {
        scanAll();
        MainActivity activity = launch();
        LibraryFragment library = openAlpha(activity);
        listed(library, 2);
        // With both files gone, the next query of the folder finds nothing.
        assertTrue(alpha1.delete() && alpha2.delete());
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskPools.sThreadPoolExecutor;
        // The query is started and the pool is drained, so its result is posted but not yet
        // delivered when back is pressed.
        library.queryLibrary();
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++)
            Thread.sleep(10);
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder list is still shown, so the late empty result did not act on the folder that
        // was left.
        assertTrue(current(activity) instanceof FoldersFragment);
    }
}
