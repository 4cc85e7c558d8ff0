/*
 * Exercises the favourites list in MainActivity together with the favourite toggle and query tasks
 * under Robolectric. run executes a task on the app's pool with a handler on the test thread's
 * looper and pumps that looper until one message is captured, which lets tests star videos before
 * any UI exists. launch builds MainActivity from the launcher intent, section clicks a drawer row,
 * and shown and waitForRows poll until the list is filled, then measure and lay it out so its row
 * views exist. favourites stores the list and fragment that row, filter and waitForRows read, so
 * it must run after launch and before those helpers. FavoriteCache is static and is cleared before
 * each test.
 */
package com.brimeno.zzplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.portal.client.model.vo.IFavoritable;
import com.brimeno.portal.client.model.vo.Movie;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.core.PlaylistPlayer;
import com.brimeno.zzplayer.data.FavoriteCache;
import com.brimeno.zzplayer.data.FavoriteDB;
import com.brimeno.zzplayer.data.MediaScannerService;
import com.brimeno.zzplayer.data.MediaScannerServiceTest;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.data.QueryFavoriteTask;
import com.brimeno.zzplayer.data.Suggestions;
import com.brimeno.zzplayer.data.SwitchFavoriteTask;
import com.brimeno.zzplayer.vo.FavoriteResult;
import com.youtube.YouTubeServer;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites: starred videos in MainActivity's favourites section, filter, search, play, unstar. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and favourites; the row, filter and waitForRows helpers read them, so a test
     * must open the favourites section first.
     */
    private MainActivity activity;
    private FavoriteFragment fragment;
    private ListView list;

    /**
     * Runs before each test so that a state cached by one test cannot answer another test's query.
     */
    @Before
    public void clearCache() {
        FavoriteCache.sCache.clear(); // static: outlives each test's database
    }

    /**
     * Runs every task queued on the main looper, which delivers posted messages and pending UI
     * work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a favourite task through the app's pool and returns what it posted. */
    private static FavoriteResult run(android.os.AsyncTask task, int code, IFavoritable video)
            throws InterruptedException {
        // Message.obtain copies the message, because the original is recycled once handleMessage
        // returns.
        final Message[] posted = new Message[1];
        // Bound to the test thread's looper, which idle() drains.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                posted[0] = Message.obtain(msg);
            }
        };
        task.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, RuntimeEnvironment.getApplication(),
                handler, video);
        // Polls up to 1000 times at 10 ms each; if nothing arrives, posted[0] stays null and the
        // next line throws.
        for (int i = 0; i < 1000 && posted[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The message code shows which task replied; its payload is the FavoriteResult.
        assertEquals(code, posted[0].what);
        return (FavoriteResult) posted[0].obj;
    }

    private static boolean star(IFavoritable video) throws InterruptedException {
        // SwitchFavoriteTask toggles the stored state, so two calls on the same video return true
        // and then false.
        return run(new SwitchFavoriteTask(), R.id.message_favorite_result, video).isFavorite;
    }

    private static Movie movie(String id, String title) {
        Movie m = new Movie();
        m.setVideoId(id);
        m.setTitle(title);
        m.setDuration(125);
        return m;
    }

    private static PlayerDB.Media media(String title) throws Exception {
        // A real temp file, so the local favourite exists on disk until a test deletes it.
        File file = File.createTempFile("fav", ".mp4");
        PlayerDB.Media m = new PlayerDB.Media();
        m.setData(file.getPath());
        m.setTitle(title);
        // In milliseconds, the same unit as the scanned file's 65000, which is shown as 1:05.
        m.setDuration(65000);
        return m;
    }

    private void launch() {
        // Starts MainActivity as the home screen would; setup drives it through create, start and
        // resume.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
    }

    /** Opens a drawer section; returns its list once it holds this many rows. */
    private ListView section(int section, int rows) throws InterruptedException {
        // Clicking a drawer row puts that section's fragment in fragment_container_id, which shown
        // then reads.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(section);
        idle();
        return shown(rows);
    }

    private void favourites(int rows) throws InterruptedException {
        list = section(MainActivity.SECTION_FAVORITES, rows);
        // This cast fails unless the favourites section put a FavoriteFragment in the container.
        fragment = (FavoriteFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_id);
        // Also waits for the progress view to hide, then checks the row count exactly.
        waitForRows(rows);
    }

    private void open(int rows) throws InterruptedException {
        launch();
        favourites(rows);
    }

    /** The current section's list once it holds this many rows. */
    private ListView shown(int rows) throws InterruptedException {
        ListView shown = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_id).getView().findViewById(android.R.id.list);
        // Polls until the count matches or about 10 seconds pass; on timeout the list is returned
        // as it stands.
        for (int i = 0; i < 1000 && shown.getAdapter().getCount() != rows; i++) {
            Thread.sleep(10);
            idle();
        }
        // Measuring and laying out creates the child views, so getChildAt returns rows afterwards;
        // 480 by 800 leaves room for the few rows these tests use.
        shown.measure(0, 0);
        shown.layout(0, 0, 480, 800);
        return shown;
    }

    private void waitForRows(int rows) throws InterruptedException {
        View progress = fragment.getView().findViewById(android.R.id.progress);
        // A hidden progress view is taken to mean the query has delivered its rows.
        for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        // Unlike shown, this fails when the count differs.
        assertEquals(rows, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private String row(int position, int textId) {
        // position is a child index, which equals the adapter position because the list is laid
        // out from the top without scrolling.
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    /** Waits for the row's star to show this drawable. */
    private static void assertStar(ListView rows, int position, int drawable) throws InterruptedException {
        // Toggle and query tasks run on this pool; waiting until the completed count reaches the
        // task count lets their results be posted before the drawable is checked.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskPools.sThreadPoolExecutor;
        for (int i = 0; i < 1000 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++)
            Thread.sleep(10);
        idle();
        ImageButton star = (ImageButton) rows.getChildAt(position).findViewById(R.id.btnFavorite);
        // The drawable changes only after a posted result is handled, so the looper is idled until
        // the resource id matches or the wait runs out.
        for (int i = 0; i < 1000 && shadowOf(star.getDrawable()).getCreatedFromResId() != drawable; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(drawable, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    private void filter(int item, int rows) throws InterruptedException {
        // A filter menu item reloads the list, so this waits for the new row count.
        shadowOf(activity).clickMenuItem(item);
        waitForRows(rows);
    }

    /** A local video starred in its folder, an online one in the online list: both listed. */
    @Test
    public void starredVideosAreListedFilteredPlayedAndUnstarred() throws Exception {
        YouTubeServer.start();
        File root = Environment.getExternalStorageDirectory();
        // 65000 ms at 320 by 240, listed later as 1:05.
        File local = MediaScannerServiceTest.writeMp4(new File(root, "Trips/Holiday.mp4"), 65000, 320, 240);
        MediaScannerServiceTest.scan(context, new Intent(context, MediaScannerService.class)
                .putExtra("com.brimeno.android.EXTRA_DIRECTORIES", new String[] { root.getPath() }));
        launch();
        shown(1).performItemClick(null, 0, 0); // the folder
        idle();
        ListView videos = shown(1);
        assertStar(videos, 0, R.drawable.ic_favorite_off); // the stored state, asked on bind
        videos.getChildAt(0).findViewById(R.id.btnFavorite).performClick();
        assertStar(videos, 0, R.drawable.ic_favorite_on);
        ListView online = section(MainActivity.SECTION_ONLINE, 3); // "Cat plays the piano" first
        online.getChildAt(0).findViewById(R.id.btnFavorite).performClick();
        assertStar(online, 0, R.drawable.ic_favorite_on);
        // Only the two videos just starred appear.
        favourites(2);

        assertEquals("Cat plays the piano", row(0, R.id.lblTitle)); // newest first
        assertEquals("Online", row(0, R.id.lblType));
        assertEquals("1:35", row(0, R.id.lblTimeLength));
        assertEquals("Holiday.mp4", row(1, R.id.lblTitle));
        assertEquals("Local", row(1, R.id.lblType));
        assertEquals("1:05", row(1, R.id.lblTimeLength));

        // Local keeps only the scanned file, Online only the movie, and All brings both back.
        filter(R.id.menu_filter_local, 1);
        assertEquals("Holiday.mp4", row(0, R.id.lblTitle));
        filter(R.id.menu_filter_online, 1);
        assertEquals("Cat plays the piano", row(0, R.id.lblTitle));
        filter(R.id.menu_filter_all, 2);

        // Tapping the local row starts the player on its file, as a playlist, with the file name
        // as the title.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(local), played.getData());
        assertEquals("Holiday.mp4", played.getStringExtra(PlaylistPlayer.EXTRA_TITLE));
        assertTrue(played.getBooleanExtra(PlaylistPlayer.EXTRA_ISPLAYLIST, false));

        // Unstarring from the favourites list changes the star at once but keeps the row until a
        // refresh.
        list.getChildAt(0).findViewById(R.id.btnFavorite).performClick();
        assertStar(list, 0, R.drawable.ic_favorite_off);
        fragment.performRefresh();
        waitForRows(1);
        assertEquals("Holiday.mp4", row(0, R.id.lblTitle));
        // The online list asks for the stored state when it binds rows, so it also shows the movie
        // unstarred.
        assertStar(section(MainActivity.SECTION_ONLINE, 3), 0, R.drawable.ic_favorite_off);
    }

    @Test
    public void toggleTwiceRemovesIt() throws Exception {
        Movie m = movie("twice", "Twice");
        // Two toggles leave no favourite, so the section shows its empty view.
        assertTrue(star(m));
        assertFalse(star(m));
        open(0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty_view).getVisibility());
    }

    /** Both the full list and the local filter drop a local favourite whose file is gone. */
    @Test
    public void localFavouriteWithoutItsFileIsNotListed() throws Exception {
        PlayerDB.Media gone = media("Gone");
        star(gone);
        star(media("Here"));
        // Deleted after starring, so only the stored path remains.
        assertTrue(new File(gone.getData()).delete());
        // Two favourites are stored but one row is expected.
        open(1);
        assertEquals("Here", row(0, R.id.lblTitle));
        filter(R.id.menu_filter_local, 1);
        assertEquals("Here", row(0, R.id.lblTitle));
    }

    /** A search looks through every type under any filter; the query is suggested next time. */
    @Test
    public void textSearchIgnoresTheTypeFilter() throws Exception {
        star(media("Beach holiday"));
        star(movie("b1", "Beach party"));
        star(movie("c1", "Cat video"));
        open(3);
        // The Online filter leaves the two movies before the search runs.
        filter(R.id.menu_filter_online, 2);

        SearchView search = (SearchView) MenuItemCompat.getActionView(fragment.searchItem);
        // Submitting searches every type, so the local "Beach holiday" matches despite the Online
        // filter, and the title line shows the query.
        search.setQuery("beach", true);
        waitForRows(2);
        assertEquals("Beach party", row(0, R.id.lblTitle));
        assertEquals("Beach holiday", row(1, R.id.lblTitle));
        assertEquals("Search: beach", ((TextView) fragment.getView().findViewById(android.R.id.title)).getText().toString());

        // Polls the suggestion store for the prefix for up to about 10 seconds.
        for (int i = 0; i < 1000 && !saved("bea"); i++)
            Thread.sleep(10); // saved on a thread of its own
        AutoCompleteTextView suggestions = (AutoCompleteTextView) search.findViewById(
                android.support.v7.appcompat.R.id.search_src_text);
        // The filter is set to Local before the suggestion is picked, so the pick must search past
        // the filter again to bring back two rows.
        filter(R.id.menu_filter_local, 1);
        search.setQuery("bea", false);
        // The adapter holds the cursor for the prefix "bea", whose first suggestion is the saved
        // query.
        Cursor suggested = fragment.suggestionAdapter.getCursor();
        assertTrue(suggested.moveToFirst());
        assertEquals("beach", suggested.getString(suggested.getColumnIndex("suggest_text_1")));
        search.setQuery("beac", false); // the next keystroke's suggestions close these
        assertTrue(suggested.isClosed());
        // Clicking or selecting the first suggestion reruns the search for "beach", giving both
        // matches again.
        suggestions.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitForRows(2);
        filter(R.id.menu_filter_local, 1);
        // Local is set in between, so the selection must override the filter again.
        suggestions.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
        waitForRows(2);
        // The search title stays shown while the list holds search results.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(android.R.id.title).getVisibility());

        // A query with digits and a hyphen still finds the title exactly as typed.
        star(media("birthday-2019"));
        search.setQuery("birthday-2019", true);
        waitForRows(1);
        assertEquals("birthday-2019", row(0, R.id.lblTitle));
    }

    /**
     * True when any recent favourite suggestion is returned for the prefix; the cursor is closed
     * in every case.
     */
    private boolean saved(String prefix) {
        Cursor c = Suggestions.getRecentFavoriteSuggest(context, prefix);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Starred from the online list and unstarred from the favourites list: the cache, which the
     * state query reads first, answers the new state.
     */
    @Test
    public void cacheAnswersAfterAToggle() throws Exception {
        Movie m = movie("xyz", "Live");
        assertTrue(star(m));
        // A query right after starring answers true.
        assertTrue(run(new QueryFavoriteTask(), R.id.msg_query_favorite, m).isFavorite);
        open(1);
        // Unstars the movie from the favourites list.
        list.getChildAt(0).findViewById(R.id.btnFavorite).performClick();
        assertStar(list, 0, R.drawable.ic_favorite_off);

        // The database no longer holds the movie as a favourite.
        assertFalse(FavoriteDB.isFavorite(context, m));
        // The cache is keyed by the video's URL and holds a SoftReference to the state, here
        // FALSE.
        assertEquals(Boolean.FALSE, ((SoftReference) FavoriteCache.sCache.get(m.getUrl())).get());
        // So the query task answers false as well.
        assertFalse(run(new QueryFavoriteTask(), R.id.msg_query_favorite, m).isFavorite);
    }
}
