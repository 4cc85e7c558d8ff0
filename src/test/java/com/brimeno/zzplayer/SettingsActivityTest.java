/*
 * Opens SettingsActivity under Robolectric and works its PreferenceFragment by clicking list rows
 * and dialog buttons, idling the main looper after each step so that dialogs, writes and fragment
 * swaps land. The tests cover a list setting that is stored in SettingsConf and shown as its
 * summary; clearing history from both suggestion providers together with the play positions in
 * PlayerDB; resetting every setting to its default while the screen is rebuilt; and the about
 * dialog filled in with the version and the store link. Each test reads the stored state back
 * through a new SettingsConf or a content query.
 */
package com.brimeno.zzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.brimeno.zzplayer.conf.DeployConf;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.data.PlayerDB;
import com.brimeno.zzplayer.providers.FavoriteSuggestionProvider;
import com.brimeno.zzplayer.providers.HistorySuggestionProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, driven as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The preference fragment fills the activity's content view, so it is looked up by
     * android.R.id.content.
     */
    private static PreferenceFragment fragment(SettingsActivity activity) {
        return (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list and returns the dialog it opens. */
    private static AlertDialog tap(SettingsActivity activity, String key) {
        PreferenceFragment f = fragment(activity);
        Preference pref = f.findPreference(key);
        ListView list = (ListView) f.getView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity, because each row item is the same Preference object that the
            // key lookup found.
            if (list.getItemAtPosition(i) == pref) {
                // A click with no view at the row's position opens the preference's dialog; the
                // idle lets the dialog show before it is fetched.
                list.performItemClick(null, i, i);
                idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // A key with no row in the list fails the test instead of returning null.
        throw new AssertionError("no row " + key);
    }

    /**
     * Confirms a dialog with its positive button and lets the work it posts run on the main
     * thread.
     */
    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changedListSettingIsStoredAndSummarised() {
        SettingsActivity activity = open();
        Preference quality = fragment(activity).findPreference("video_quality");
        assertEquals("Low", quality.getSummary().toString());

        AlertDialog dialog = tap(activity, "video_quality");
        // Row 0 of the choice list is High; picking it stores the value and updates the summary.
        dialog.getListView().performItemClick(null, 0, 0); // High
        idle();

        assertEquals(SettingsConf.VIDEO_QUALITY_HIGH, new SettingsConf(context).getVideoQuality());
        assertEquals("High", quality.getSummary().toString());
    }

    /**
     * Counts every row the provider returns for its suggestions path; the cursor is closed even if
     * getCount throws.
     */
    private int count(String authority) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://" + authority + "/suggestions"),
                null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private void suggest(String authority, String query) {
        ContentValues v = new ContentValues();
        v.put("display1", query);
        v.put("query", query);
        // Fills the columns of a suggestion row: the shown text, the query and the time in
        // milliseconds.
        v.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(Uri.parse("content://" + authority + "/suggestions"), v);
    }

    @Test
    public void clearHistoryEmptiesBothSuggestionTablesAndZeroesPositions() throws Exception {
        suggest(HistorySuggestionProvider.AUTHORITY, "cats");
        suggest(FavoriteSuggestionProvider.AUTHORITY, "dogs");
        File file = new File(context.getFilesDir(), "movies/a.mp4");
        file.getParentFile().mkdirs();
        file.createNewFile();
        PlayerDB.Media media = new PlayerDB.Media();
        media.setData(file.getAbsolutePath());
        media.setFolder(file.getParent());
        media.setFolderName("movies");
        media.setTitle("a.mp4");
        PlayerDB.updateMedia(context, media);
        // The media row gets play position 4200 and the stream 900, so a zero after clearing shows
        // the positions were reset.
        PlayerDB.updatePlayPosition(context, file.getAbsolutePath(), 4200);
        PlayerDB.StreamVideo stream = new PlayerDB.StreamVideo();
        stream.setTitle("live");
        stream.setUrl("http://example.com/live.m3u8");
        stream.setPosition(900);
        PlayerDB.updateStreamVideo(context, stream);
        // both providers keep their rows in the one suggestions database
        assertEquals(2, count(HistorySuggestionProvider.AUTHORITY));

        SettingsActivity activity = open();
        yes(tap(activity, "clear_history"));
        // The clearing can finish after the tap returns, so the test waits up to 5 seconds for the
        // result toast, idling every 10 ms so that posted work runs.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(activity.getString(R.string.message_clear_history_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(HistorySuggestionProvider.AUTHORITY));
        assertEquals(0, count(FavoriteSuggestionProvider.AUTHORITY));
        // The single media row in the folder and the single stream both have position 0 again.
        assertEquals(0, ((PlayerDB.Media) PlayerDB.getMedias(context, file.getParent()).get(0)).getPosition());
        assertEquals(0, ((PlayerDB.StreamVideo) PlayerDB.getOnlineVideos(context).get(0)).getPosition());
    }

    @Test
    public void resetRestoresTheDefaultsAndReloadsTheScreen() {
        SettingsConf conf = new SettingsConf(context);
        // Each setter returns the SettingsConf, so one chain sets every setting to a value other
        // than its default.
        conf.setRestorePos(SettingsConf.RESTORE_POS_OPTION_NO).setVideoChrome(SettingsConf.VIDEO_CHROM_RGBA888)
                .setVideoQuality(SettingsConf.VIDEO_QUALITY_HIGH).setYtbQuality(SettingsConf.YTB_QUALITY_LOW)
                .setCacheOnlineVideos(true).setDeInterlace(false).setExternalSubtitle(false).setIgnoreNoMedia(false)
                .setInstantSeeking(false).setPreferHW(true).setSearchDirFirst(false).setShowHWError(false)
                .setShowINterAds(false).setShowStatusBar(true);
        SettingsActivity activity = open();
        PreferenceFragment before = fragment(activity);
        assertEquals("Never", before.findPreference("restore_pos").getSummary().toString());

        yes(tap(activity, "reset_settings"));

        // A new SettingsConf reads back what the reset stored.
        conf = new SettingsConf(context);
        assertEquals(SettingsConf.RESTORE_POS_OPTION_ASK, conf.getRestorePos());
        assertEquals(SettingsConf.VIDEO_CHROME_RGB565, conf.getVideoChrome());
        assertEquals(SettingsConf.VIDEO_QUALITY_LOW, conf.getVideoQuality());
        assertEquals(SettingsConf.YTB_QUALITY_HIGH, conf.getYtbQuality());
        assertFalse(conf.isCacheOnlineVideos());
        assertTrue(conf.isDeInterlace() && conf.isExternalSubtitle() && conf.isIgnoreNoMedia()
                && conf.isInstantSeeking() && conf.isSearchDirFirst() && conf.isShowHWError() && conf.isShowInterAds());
        assertFalse(conf.isPreferHW() || conf.isShowStatusBar());
        PreferenceFragment after = fragment(activity);
        // The reset rebuilt the screen: a new fragment whose restore_pos summary shows the
        // default, Ask.
        assertNotSame(before, after);
        assertEquals("Ask", after.findPreference("restore_pos").getSummary().toString());
    }

    @Test
    public void aboutFillsInTheVersionAndStore() throws Exception {
        // The installed version name, which the about page is expected to show in bold.
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        SettingsActivity activity = open();
        AlertDialog dialog = tap(activity, "about");

        // The dialog's custom view holds a WebView under android.R.id.message; the data of its
        // last loadDataWithBaseURL call is the page.
        String html = shadowOf((WebView) dialog.findViewById(android.R.id.custom).findViewById(android.R.id.message)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>" + version + "</b>"));
        assertTrue(html.contains(DeployConf.getStoreUrl()));
        // No text beginning with "{app_" is left unreplaced in the page.
        assertFalse(html.contains("{app_"));
    }
}
