/*
 * Launches MainActivity from the package's launcher intent and drives its navigation drawer, the
 * back and search keys, and the ad configuration query. The helpers share one pattern: act, then
 * idle the main looper so that posted fragment transactions and task results land before the
 * checks. The drawer swaps the fragment in fragment_container_id for each section except Settings,
 * which starts SettingsActivity. Back and search go to the current section first.
 */
package com.brimeno.zzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.core.client.conf.ServerEnvironment;
import com.brimeno.zzplayer.conf.DeployConf;
import com.brimeno.zzplayer.view.BaseFragment;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the application, the launcher and its navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserts that the launcher intent resolves to MainActivity before building it, so a changed
     * launcher fails here.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The section is whichever fragment fills the container now; comparing identities tells a swap
     * from a kept section.
     */
    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id);
    }

    private static void choose(MainActivity activity, int position) {
        // Clicks the drawer row as a user would, then idles so the work the click posted is done.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsTheDrawerAndChoosingSwapsTheSection() {
        assertTrue(app instanceof MainApplication);
        // The remote URL is already set before any activity is launched.
        assertEquals("http://media-portal.example/main.handler",
                ServerEnvironment.environment.getRemoteUrl());
        MainActivity activity = launch();

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        String[] expected = { "Folders", "Favourites", "Online videos", "Stream videos", "Settings" };
        assertEquals(expected.length, drawer.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], drawer.getAdapter().getItem(i));
        }
        assertEquals("Folders", activity.getSupportActionBar().getTitle());
        Fragment folders = section(activity);

        choose(activity, MainActivity.SECTION_ONLINE);
        assertEquals("Online videos", activity.getSupportActionBar().getTitle());
        assertNotSame(folders, section(activity));
        assertEquals(MainActivity.SECTION_ONLINE, drawer.getCheckedItemPosition());

        Fragment online = section(activity);
        // Settings starts another activity instead of replacing the section, so the online
        // fragment and its title stay.
        choose(activity, MainActivity.SECTION_SETTINGS);
        assertEquals("com.brimeno.zzplayer.SettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(online, section(activity));
        assertEquals("Online videos", activity.getSupportActionBar().getTitle());
    }

    /** A section that takes back once and the search key. */
    public static class BackSection extends BaseFragment {
        int backs, searches;

        /**
         * Takes only the first back: ++backs is 1 on the first call and 2 on the second, so the
         * second returns false.
         */
        @Override
        protected boolean handleBackPressed() {
            return ++backs == 1;
        }

        @Override
        public boolean onSearchRequested() {
            searches++;
            return true;
        }
    }

    @Test
    public void backAndSearchGoToTheSectionFirst() {
        MainActivity activity = launch();
        BackSection section = new BackSection();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_id, section).commitNow();

        assertTrue(activity.onSearchRequested());
        assertEquals(1, section.searches);
        // The section takes the first back, so the activity keeps running; it refuses the second,
        // so the activity handles that one and finishes, and backs of 2 shows that both went to
        // the section.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(2, section.backs);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adQueryWithoutServerFallsBack() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskPools.sThreadPoolExecutor;
        // the query the application started ends first
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String serverUrl = ServerEnvironment.environment.getServerUrl();
        // The old URL is kept so the finally block can restore it, because
        // ServerEnvironment.environment is shared with the other tests.
        ServerEnvironment.environment.setServerUrl("http://127.0.0.1:1");
        final int[] refreshed = new int[1];
        MainApplication application = (MainApplication) app;
        application.setAdConfChagnedListener(new MainApplication.AdConfChangedListener() {
            @Override
            public void onAdConfRefreshed() {
                refreshed[0]++;
            }
        });
        // Marks the provider with a value the query replaces, whether it gets an answer or falls
        // back.
        DeployConf.adConf.setAdProvider(65536);
        try {
            new MainApplication.QueryConfTask(application).executeOnExecutor(pool).get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ServerEnvironment.environment.setServerUrl(serverUrl);
        }
        // With no server reachable the configuration falls back to provider 5, and the listener is
        // told once.
        assertEquals(5, DeployConf.adConf.getAdProvider());
        assertEquals(1, refreshed[0]);
    }
}
