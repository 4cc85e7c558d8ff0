/*
 * Exercises AppUpgradeChecker through the screens that use it, against a local PortalServer
 * started once for the class. The first test taps the settings row, accepts the prompt and waits
 * for the download. It then checks that the install intent points at a byte-for-byte copy of the
 * served APK, raises the installed version code and expects the no-upgrade toast. The second test
 * counts the checker's background tasks through an AsyncTask executor override, showing how the
 * saved interval and last check time gate automatic checks. Work runs on other threads, so the
 * waiting helpers pump the main looper until a condition holds or 30 seconds pass.
 */
package com.brimeno.android.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListView;

import com.brimeno.zzplayer.MainActivity;
import com.brimeno.zzplayer.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** The upgrade check against the portal replacement (stubs/portal: latest version code 2). */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the tests read and write the checker's upgrade_interval and
     * last_checktime keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @BeforeClass
    public static void portal() throws Exception {
        // Started once per class, so both tests talk to the same server.
        PortalServer.start();
    }

    /** Runs the main looper until done holds (background tasks run on their own threads). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each round, so results posted back from
        // worker threads get delivered; stops after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails here instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits until a dialog other than previous is the newest; passing the one on screen yields the
     * next, e.g. the progress dialog after the prompt.
     */
    private static Dialog dialogAfter(Dialog previous) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    private static void tapCheckUpgrade(SettingsActivity activity) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The row is found by its preference key and clicked through the ListView; if it is not in
        // the list yet, the method throws.
        Preference pref = fragment.findPreference("check_upgrade");
        ListView list = (ListView) fragment.getView();
        for (int i = 0; i < list.getCount(); i++) {
            // Identity comparison: the list's items are the Preference objects themselves.
            if (list.getItemAtPosition(i) == pref) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no check upgrade row");
    }

    @Test
    public void checkUpgradeFromSettingsPromptsDownloadsAndOffersTheInstall() throws Exception {
        // External storage is reported mounted before the activity starts; the APK is later
        // expected under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the preference fragment attach and fill its list before the row is searched.
        shadowOf(Looper.getMainLooper()).idle();

        tapCheckUpgrade(activity);
        // Passing the newest dialog, or null if none, makes this wait for the prompt opened by the
        // tap.
        AlertDialog prompt = (AlertDialog) dialogAfter(ShadowDialog.getLatestDialog());
        assertEquals("ZZPlayer 1.1 is available: faster folder scans and subtitle fixes. Update now?",
                shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgressDialog progress = (ProgressDialog) dialogAfter(prompt);
        // The install activity start marks the end of the download; by then the progress reads 100
        // and the dialog is dismissed.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the APK stays in the app's own storage until installed
        assertTrue(install.getData().getPath().startsWith(activity.getExternalFilesDir(null).getPath()));
        // The saved file must match the portal's stub APK exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portal/zzplayer-1.1.apk")),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // the current version: nothing to upgrade to
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        tapCheckUpgrade(activity);
        until(() -> "No upgrade found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void automaticCheckFollowsTheUpgradeInterval() throws Exception {
        // A one-element array, so the lambda can increment it.
        int[] checks = new int[1];
        // Each paused AsyncTask goes through this executor and is run inline on the submitting
        // thread. The stack is therefore inspected at submission, and an AppUpgradeChecker frame
        // appears only when the checker started the task.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // only the checker's tasks count (the folders section queries its list too)
            for (StackTraceElement e : Thread.currentThread().getStackTrace())
                if (e.getClassName().equals(AppUpgradeChecker.class.getName())) {
                    checks[0]++;
                    break;
                }
            task.run();
        });

        // everytime (the default): each start checks; "don't ask again" turns the checks off
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity performs one check; idling lets it post its prompt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, checks[0]);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button stores UPGRADE_INTERVAL_NONE under upgrade_interval.
        assertEquals(AppUpgradeChecker.UPGRADE_INTERVAL_NONE, prefs.getString("upgrade_interval", null));

        // With the interval at none, checkUpgrade starts no task and the count stays at 1.
        AppUpgradeChecker checker = new AppUpgradeChecker(activity, "zzplayer", false);
        checker.checkUpgrade();
        assertEquals(1, checks[0]);

        // everyday: not again on the day of the last check
        assertTrue(checker.saveCheckInterval(2));
        checker.checkUpgrade();
        assertEquals(1, checks[0]);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Moving last_checktime back one day makes the check due; commit() writes at once. The
        // next call staying at 2 shows that the check stored today as its time.
        prefs.edit().putLong("last_checktime", yesterday.getTimeInMillis()).commit();
        checker.checkUpgrade();
        assertEquals(2, checks[0]);
        checker.checkUpgrade();
        assertEquals(2, checks[0]);

        // Set back to every time, each call checks whatever last_checktime holds.
        assertTrue(checker.saveCheckInterval(AppUpgradeChecker.UPGRADE_INTERVAL_EVERYTIME));
        checker.checkUpgrade();
        assertEquals(3, checks[0]);
    }
}
