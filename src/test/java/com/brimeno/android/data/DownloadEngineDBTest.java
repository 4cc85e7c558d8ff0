/*
 * Checks DownloadEngineDB's task table through the application context. Saving an existing id
 * replaces its row. A task saved with status 4 is absent from getAllTasks. deleteTask returns the
 * deleted row's URL, or an empty string when no row matches.
 */
package com.brimeno.android.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static DownloadEngineDB.Task task(String id, int status) {
        DownloadEngineDB.Task t = new DownloadEngineDB.Task();
        t.setId(id);
        t.setUrl("http://example.test/" + id);
        t.setPath("/sdcard/" + id);
        t.setStatus(status);
        return t;
    }

    @Test
    public void tasksKeepTheirStatusAndFinishedOnesAreDropped() {
        DownloadEngineDB.saveTask(context, task("a", 2));
        DownloadEngineDB.saveTask(context, task("b", 4));
        DownloadEngineDB.Task a = task("a", 3);
        // The same id "a" saved again with status 3 leaves one row for a, with status 3.
        DownloadEngineDB.saveTask(context, a);

        ArrayList tasks = new ArrayList();
        DownloadEngineDB.getAllTasks(context, tasks);
        // Only a is listed; b, saved with status 4, is not.
        assertEquals(1, tasks.size());
        assertEquals(3, ((DownloadEngineDB.Task) tasks.get(0)).getStatus());

        ArrayList again = new ArrayList();
        // A second read still lists a once.
        DownloadEngineDB.getAllTasks(context, again);
        assertEquals(1, again.size());
        assertEquals("http://example.test/a", DownloadEngineDB.deleteTask(context, "a"));
        // The second delete finds no row and returns "".
        assertEquals("", DownloadEngineDB.deleteTask(context, "a"));
    }
}
