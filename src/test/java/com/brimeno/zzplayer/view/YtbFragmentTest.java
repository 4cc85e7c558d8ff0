/*
 * Robolectric tests for the online section (YtbFragment) in MainActivity, run against a
 * YouTubeServer started once for the class. A further test feeds a hand-built JSON feed to
 * YouTubeFeedsBO through a throwaway local HttpServer. openOnline() goes from the launcher through
 * the drawer and waits for the first page's progress view to hide. waitFor() idles the main looper
 * and also waits until the app's AsyncTaskPools executor has no active or queued task, so
 * background results are delivered before any assertion. The tests check suggestions and search
 * results, row text and thumbnails, favourites kept across searches, playing a tapped video,
 * time-range feeds, paging and the offline message with retry.
 */
package com.brimeno.zzplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.portal.client.model.vo.Movie;
import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.ytb.feeds.YouTubeFeedsBO;
import com.sun.net.httpserver.HttpServer;
import com.youtube.YouTubeServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The online section (YtbFragment in MainActivity) against the replacement video service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YtbFragmentTest {
    /**
     * Application used for the package manager, the connectivity service and string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private YtbFragment fragment;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class. The failure test stops it and starts it again in a
        // finally block, so later tests still reach it.
        YouTubeServer.start();
    }

    /** Runs the main looper until done holds and the app's background tasks have ended. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The cast exposes the active count and the queue, which the loop checks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskPools.sThreadPoolExecutor;
        // Up to 500 rounds of 20 ms, about 10 seconds. The condition is tested after each idle,
        // and a timeout fails the test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The launcher, then the drawer's online section, once its first page is shown. */
    private void openOnline() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) activity.findViewById(R.id.drawer_list))
                .performItemClick(MainActivity.SECTION_ONLINE);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (YtbFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_id);
        // The progress view hiding is the sign that the first page has been loaded and shown.
        waitFor(() -> !view(android.R.id.progress).isShown());
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private DropDownListView list() {
        return (DropDownListView) view(android.R.id.list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads the adapter's items rather than child views, so rows scrolled off screen are
        // included.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((Movie) list().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void chooseMenu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        // Choosing a menu item reloads the list, so the helper waits for the progress view to hide
        // again.
        waitFor(() -> !view(android.R.id.progress).isShown());
    }

    @Test
    public void searchListsTheMatchingVideos() throws Exception {
        openOnline();
        // The search view is the action view of the fragment's search item. It is expanded before
        // the query is typed.
        SearchView search = (SearchView) MenuItemCompat.getActionView(fragment.searchMenuItem);
        MenuItemCompat.expandActionView(fragment.searchMenuItem);
        // Without submitting, "gui" only fills the suggestions, two of them. Column 1 of the
        // cursor holds the suggested text.
        search.setQuery("gui", false);
        waitFor(() -> fragment.suggestionAdapter.getCount() == 2);
        Cursor suggestions = fragment.suggestionAdapter.getCursor();
        suggestions.moveToFirst();
        assertEquals("morning guitar lesson for beginners", suggestions.getString(1));

        // Submitting runs the search and shows a results title with the query.
        search.setQuery("cat", true);
        waitFor(() -> list().isShown());
        assertEquals("Results for \"cat\"", ((TextView) view(android.R.id.title)).getText().toString());
        assertEquals(List.of("Kitten meets a cat for the first time", "Cat and dog become friends",
                "Cat plays the piano"), titles());
        // Child 1 is the second row. Its title carries the 1-based rank, "2. ".
        View row = list().getChildAt(1);
        assertEquals("2. Cat and dog become friends",
                ((TextView) row.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("12800000 views", ((TextView) row.findViewById(R.id.lblMessage)).getText().toString());
        TextView length = (TextView) row.findViewById(R.id.lblTimeLength);
        // 3:04 is 184 seconds, which matches the 184000 ms duration the player reports at the end
        // of the test.
        assertEquals("3:04", length.getText().toString());
        // its thumbnail (the catalogue's colour for it)
        waitFor(() -> length.getCompoundDrawables()[1] instanceof BitmapDrawable && ((BitmapDrawable)
                length.getCompoundDrawables()[1]).getBitmap().getPixel(20, 20) == 0xFFF4A261);

        // the star on a row
        ImageButton star = (ImageButton) row.findViewById(R.id.btnFavorite);
        // The star's drawable resource switching to the "on" icon shows the favourite was saved.
        star.performClick();
        waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_on);
        // A new query rebuilds the rows. The single "dog" result still shows its star on, so the
        // favourite outlives the search it was made in.
        fragment.setQuery("dog");
        waitFor(() -> titles().size() == 1 && list().getChildCount() == 1);
        ImageButton listedStar = (ImageButton) list().getChildAt(0).findViewById(R.id.btnFavorite);
        waitFor(() -> shadowOf(listedStar.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_on);

        // a tap parses the video's watch page and plays the stream of the quality setting (high)
        shadowOf(list()).performItemClick(0);
        // The started intent carries the video's watch-page URL. The player built from it is what
        // resolves and plays the stream.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://m.youtube.com/watch?v=Cd2wPa6yR8o", play.getDataString());
        VitamioPlayerActivity player = Robolectric.buildActivity(VitamioPlayerActivity.class, play).setup().get();
        waitFor(() -> player.videoView.isInPlaybackState());
        assertEquals(184000, player.videoView.getDuration());
        // The player reports the length and frame width of the stream it opened.
        assertEquals(1280, player.videoView.getVideoWidth());
    }

    @Test
    public void emptyQueryShowsTheMostViewedFeedOfTheTimeRange() throws Exception {
        openOnline();
        // With no query, the first page is the default time range's feed of three titles.
        assertEquals(List.of("Cat plays the piano", "Street food tour in Hanoi",
                "Morning guitar lesson for beginners"), titles());

        // A query narrows the list to two results. Choosing a time range then clears the query:
        // the results title is hidden and the six titles of this week's feed are listed.
        fragment.setQuery("guitar");
        waitFor(() -> !view(android.R.id.progress).isShown());
        assertEquals(2, titles().size());
        chooseMenu(R.id.menu_time_this_week);
        assertEquals(View.GONE, view(android.R.id.title).getVisibility());
        assertEquals(List.of("Cat and dog become friends", "Cat plays the piano",
                "Street food tour in Hanoi", "Mountain bike downhill run",
                "Morning guitar lesson for beginners", "Homemade bread in one hour"), titles());
    }

    @Test
    public void pagingAsksForTheNextStartIndexAndStopsUnderTenItems() throws Exception {
        openOnline();
        // The all-time feed fills a first page of 10 items, and pageIndex is 1.
        chooseMenu(R.id.menu_time_all_time);
        assertEquals(10, titles().size());
        assertEquals(1, fragment.pageIndex);

        // Selecting the last row asks for the next page. Four more items arrive, giving 14 in
        // total and a pageIndex of 2.
        list().setSelection(9);
        waitFor(() -> titles().size() == 14);
        assertEquals(2, fragment.pageIndex);
        assertEquals("Morning guitar lesson for beginners", titles().get(10));
        assertEquals("Rainy city walk", titles().get(13));

        // That page held fewer than ten items, so reaching its end loads nothing more and
        // pageIndex stays 2.
        list().setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fragment.pageIndex);
    }

    @Test
    public void failedRequestShowsTheOfflineMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later. A null active network makes the
        // app treat itself as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openOnline();
        TextView empty = (TextView) view(R.id.bg_download);
        String offline = app.getString(R.string.msg_offline);
        assertTrue(empty.isShown());
        assertEquals(offline, empty.getText().toString());

        // the network is back but the service does not answer
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back but the server stopped, a click on the message retries. The
        // progress shows at once, and the offline message returns with the list hidden.
        YouTubeServer.stop();
        try {
            empty.performClick();
            assertTrue(view(android.R.id.progress).isShown());
            waitFor(() -> empty.isShown());
            assertEquals(offline, empty.getText().toString());
            assertEquals(View.GONE, list().getVisibility());
        } finally {
            YouTubeServer.start();
        }
        // With the server running again, the same click loads the three-title default page.
        empty.performClick();
        waitFor(() -> list().isShown());
        assertEquals(3, titles().size());
    }

    @Test
    public void feedEntryWithoutLengthIsKeptAndOneWithoutIdSkipped() throws Exception {
        // The first entry has a video id but no length. The second has neither id nor length.
        JSONArray entries = new JSONArray().put(new JSONObject("{'title':{'$t':'Live now'},"
                + "'media$group':{'yt$videoid':{'$t':'Lv0'}}}")).put(new JSONObject("{'title':{'$t':'Gone'},'media$group':{}}"));
        byte[] feed = new JSONObject().put("feed", new JSONObject().put("entry", entries)
                .put("openSearch$totalResults", new JSONObject().put("$t", 2))).toString().getBytes("UTF-8");
        // Port 0 lets the system pick a free port on the loopback address. The handler answers
        // every path with the same feed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        server.start();
        try {
            // Only the entry with an id is kept, and its missing length becomes a duration of 0.
            List<Movie> items = YouTubeFeedsBO.searchWithUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/").getItems();
            assertEquals(1, items.size());
            assertEquals("Lv0", items.get(0).getVideoId());
            assertEquals(0, items.get(0).getDuration());
        } finally {
            server.stop(0);
        }
    }
}
