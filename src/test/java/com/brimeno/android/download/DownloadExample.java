/*
 * A narrated walkthrough that reuses DownloadServiceTest's server, service and helpers. It starts
 * two slow downloads, deletes one mid-transfer and pauses the other. It then restarts the service,
 * lists the downloads screen and resumes the paused task until it finishes, printing each step
 * instead of asserting. As a subclass it inherits the runner, setup and teardown, and running it
 * also runs the parent's tests.
 */
package com.brimeno.android.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.DownloadActivity;
import com.brimeno.android.R;
import com.brimeno.android.data.DownloadEngineDB;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** README example: mvn -q test -Dtest='DownloadExample#example' */
public class DownloadExample extends DownloadServiceTest {

    static void say(String line) {
        System.out.println("> " + line);
    }

    @Test
    public void example() throws Exception {
        // Both paths start with /slow, so the server sends half of each file and then blocks on
        // release.
        DownloadEngineDB.Task a = task("a", "slow-a"), b = task("b", "slow-b");
        final File tempA = new File(a.getPath() + ".tmp"), tempB = new File(b.getPath() + ".tmp");
        DownloadHelper.addNewTask(app, a);
        DownloadHelper.addNewTask(app, b);
        deliver();
        // Both temp files have bytes and both tasks have broadcast status 1.
        waitFor(() -> tempA.length() > 0 && tempB.length() > 0
                && sent("ACTION_TASK_STATUS_CHANGED", "a", 1) && sent("ACTION_TASK_STATUS_CHANGED", "b", 1));
        for (Intent i : new ArrayList<Intent>(broadcasts)) {
            DownloadStatus s = (DownloadStatus) i.getSerializableExtra("download_status");
            say("status broadcast: " + s.getId() + " " + DownloadStatus.getStatusDesc(app, s.getStatus()));
        }
        say("notifications: " + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Deleting a mid-transfer; the printed line shows whether its temp file and row remain.
        DownloadHelper.deleteTask(app, "a");
        deliver();
        waitFor(() -> sent("ACTION_TASK_DELETED", "a", 0));
        say("deleted a: temp file exists " + tempA.exists() + ", row " + row("a"));

        DownloadHelper.pauseTask(app, "b");
        deliver();
        waitFor(() -> sent("ACTION_TASK_STATUS_CHANGED", "b", 2));
        // Opened only after the pause is broadcast, so the blocked responses can finish while b
        // stays at the length it had.
        release.countDown();
        say("paused b at " + tempB.length() + " of " + DATA.length + " bytes, row status " + row("b").getStatus());

        // Destroying and rebuilding the service acts as a restart; startAllTask then brings the
        // saved tasks back.
        service.destroy();
        broadcasts.clear();
        service = Robolectric.buildService(DownloadService.class).create();
        DownloadHelper.startAllTask(app);
        deliver();
        waitFor(() -> sent("ACTION_TASK_STATUS_CHANGED", "b", 2));
        say("service restarted: task b restored, " + service.get().engine.hasTask("b") + ", still paused");

        ListView list = (ListView) Robolectric.buildActivity(DownloadActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // Measuring and laying out makes the ListView create its row views; without this it has no
        // children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            say("DownloadActivity row: " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText()
                    + " / " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_status)).getText());
        }

        DownloadHelper.resumeTask(app, "b");
        deliver();
        waitFor(() -> sent("ACTION_TASK_COMPLETE", "b", 0));
        // The last request recorded is b's resume, with its Range header.
        say("resumed b with request " + ranges.get(ranges.size() - 1));
        say("finished b: " + b.getPath() + " has " + new File(b.getPath()).length() + " bytes, row " + row("b"));
        // A final idle delivers pending main-thread messages before teardown.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
