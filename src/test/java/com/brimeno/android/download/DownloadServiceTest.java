/*
 * Integration tests for the download stack. Tasks go in through DownloadHelper, whose
 * started-service intents the test hands to a Robolectric-built DownloadService, which fetches
 * from a local HttpServer. The server records each request path and Range header in ranges and
 * answers 404 for /missing. For a fresh /slow request it sends half of DATA and blocks on release,
 * so tests can pause, delete or restart mid-transfer. A registered receiver collects the engine's
 * broadcasts; sent() searches them, row() reads the task table, and waitFor pumps the main looper
 * while transfers run on other threads.
 */
package com.brimeno.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.DownloadActivity;
import com.brimeno.android.R;
import com.brimeno.android.data.DownloadEngineDB;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download manager as a caller drives it: DownloadHelper -> DownloadService -> HTTP. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Filled with (byte)(i * 31), so an offset error on resume shows up as a content mismatch.
     */
    static final byte[] DATA = new byte[200000];
    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31);
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Added to on server threads, so it is locked on itself when written and when counted.
     */
    final List<String> ranges = new ArrayList<String>();
    /** /slow sends half the file, then waits for this. */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    ServiceController<DownloadService> service;
    /**
     * Increases with each delivered intent, like the ids the system hands onStartCommand.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A header such as "bytes=100000-" loses its non-digits, leaving 100000 as the offset.
            String range = ex.getRequestHeaders().getFirst("Range");
            synchronized (ranges) { ranges.add(ex.getRequestURI().getPath() + " " + range); }
            if (ex.getRequestURI().getPath().startsWith("/missing")) {
                // Length -1 sends no body.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A ranged request gets 206 and the remaining length, e.g. from 100000 the last 100000
            // bytes.
            ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Only fresh /slow requests stall; a resumed one, with from above 0, is sent
                // straight through.
                if (ex.getRequestURI().getPath().startsWith("/slow") && from == 0) {
                    out.write(DATA, 0, DATA.length / 2);
                    out.flush();
                    // Waits at most 20 s, then sends the second half whether released or not.
                    release.await(20, TimeUnit.SECONDS);
                    from = DATA.length / 2;
                }
                out.write(DATA, from, DATA.length - from);
            } catch (Exception e) {
            }
        });
        // A cached pool lets several blocked /slow handlers wait at once; by default HttpServer
        // runs handlers on its one dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("ACTION_TASK_COMPLETE", "ACTION_TASK_DELETED", "ACTION_TASK_STATUS_CHANGED"));
        // Only created; intents reach onStartCommand through deliver().
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets blocked handlers return before the service and server stop.
        release.countDown();
        service.destroy();
        server.stop(0);
    }

    static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        // Each action gets the download package as its prefix.
        for (String a : actions) f.addAction("com.brimeno.android.download." + a);
        return f;
    }

    /**
     * The URL path is name, which selects the server behaviour (slow, missing); the file goes to
     * dl/<name>.mp4 under the files dir.
     */
    DownloadEngineDB.Task task(String id, String name) {
        DownloadEngineDB.Task t = new DownloadEngineDB.Task();
        t.setId(id);
        t.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        t.setTitle(name);
        t.setPath(new File(app.getFilesDir(), "dl/" + name + ".mp4").getPath());
        t.setShowNotify(true);
        return t;
    }

    /** Hands the intents the helper started to the service, as the system would. */
    void deliver() {
        Intent intent;
        // Drains every started-service intent in order, each with a new start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms, about 10 s; the looper is idled before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    boolean sent(String action, String id, int status) {
        for (Intent i : new ArrayList<Intent>(broadcasts)) {
            if (!i.getAction().endsWith(action)) continue;
            DownloadStatus s = (DownloadStatus) i.getSerializableExtra("download_status");
            // Intents without a DownloadStatus are matched by their "id" extra alone, so status is
            // ignored for them.
            if (s != null ? s.getId().equals(id) && s.getStatus() == status : id.equals(i.getStringExtra("id")))
                return true;
        }
        return false;
    }

    DownloadEngineDB.Task row(String id) {
        ArrayList<DownloadEngineDB.Task> rows = new ArrayList<DownloadEngineDB.Task>();
        // Reads all saved rows; null when none has this id, which tests use to confirm removal.
        DownloadEngineDB.getAllTasks(app, rows);
        for (DownloadEngineDB.Task t : rows) if (t.getId().equals(id)) return t;
        return null;
    }

    @Test
    public void fileDownloadsToItsPath() throws Exception {
        DownloadEngineDB.Task t = task("a1", "movie");
        DownloadHelper.addNewTask(app, t);
        deliver();
        waitFor(() -> sent("ACTION_TASK_COMPLETE", "a1", 0));
        // On completion the final file holds all of DATA, the .tmp is gone, and the row and engine
        // entry are removed.
        assertArrayEquals(DATA, Files.readAllBytes(new File(t.getPath()).toPath()));
        assertFalse(new File(t.getPath() + ".tmp").exists());
        assertEquals(null, row("a1"));
        assertFalse(service.get().engine.hasTask("a1"));
    }

    @Test
    public void pauseKeepsTaskAndRowAndResumeSendsRangeFromTempLength() throws Exception {
        DownloadEngineDB.Task t = task("p1", "slow");
        final File temp = new File(t.getPath() + ".tmp");
        DownloadHelper.addNewTask(app, t);
        deliver();
        // Half the file is in the temp file; the server is now blocked.
        waitFor(() -> temp.length() >= DATA.length / 2);
        DownloadHelper.pauseTask(app, "p1");
        deliver();
        waitFor(() -> sent("ACTION_TASK_STATUS_CHANGED", "p1", 2));
        // The blocked handler can end; the paused task no longer reads from it.
        release.countDown();
        assertTrue(service.get().engine.hasTask("p1"));
        assertEquals(2, row("p1").getStatus());
        // The paused task keeps one notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        ListView list = (ListView) Robolectric.buildActivity(DownloadActivity.class).setup().get()
                .findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // a restarted service restores the task still paused
        service.destroy();
        broadcasts.clear();
        service = Robolectric.buildService(DownloadService.class).create();
        DownloadHelper.startAllTask(app);
        deliver();
        waitFor(() -> sent("ACTION_TASK_STATUS_CHANGED", "p1", 2));
        assertTrue(service.get().engine.hasTask("p1"));
        assertEquals(2, row("p1").getStatus());
        // Restoring a paused task sends no request, so ranges still holds only the first.
        assertEquals(1, ranges.size());

        long had = temp.length();
        DownloadHelper.resumeTask(app, "p1");
        deliver();
        waitFor(() -> sent("ACTION_TASK_COMPLETE", "p1", 0));
        // The resume asks from where the temp file ends, e.g. had = 100000 gives "/slow
        // bytes=100000-", and the 206 body completes the file exactly.
        assertEquals("/slow bytes=" + had + "-", ranges.get(1));
        assertArrayEquals(DATA, Files.readAllBytes(new File(t.getPath()).toPath()));
    }

    @Test
    public void deleteRemovesTempFileAndRowAndTheListKeepsTheOthers() throws Exception {
        DownloadEngineDB.Task t = task("d1", "slow");
        final File temp = new File(t.getPath() + ".tmp");
        DownloadHelper.addNewTask(app, t);
        // d2 stays blocked on its slow path, so it is still listed after d1 is deleted.
        DownloadHelper.addNewTask(app, task("d2", "slow-2"));
        deliver();
        // d1 must be saved and transferring before it is deleted.
        waitFor(() -> temp.length() > 0 && row("d1") != null && sent("ACTION_TASK_STATUS_CHANGED", "d2", 1));
        DownloadHelper.deleteTask(app, "d1");
        deliver();
        waitFor(() -> sent("ACTION_TASK_DELETED", "d1", 0));
        assertFalse(temp.exists());
        assertEquals(null, row("d1"));
        assertFalse(service.get().engine.hasTask("d1"));

        // the list is opened with d1's notification tag gone and shows the remaining task
        ListView list = (ListView) Robolectric.buildActivity(DownloadActivity.class).setup().get()
                .findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Only d2's row is left.
        assertEquals(1, list.getChildCount());
        assertEquals("slow-2", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        assertEquals(app.getString(R.string.downloading),
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_status)).getText().toString());
    }

    @Test
    public void badUrlIsAnError() throws Exception {
        DownloadEngineDB.Task t = task("e1", "missing");
        DownloadHelper.addNewTask(app, t);
        deliver();
        waitFor(() -> sent("ACTION_TASK_STATUS_CHANGED", "e1", 3));
        assertEquals(3, row("e1").getStatus());
        // The failed task leaves no final file.
        assertFalse(new File(t.getPath()).exists());
        try {
            // The URL "no url" has no protocol, so the constructor throws MalformedURLException
            // before any transfer.
            new DownloadTask(app, service.get().engine, "no url", "x", t.getPath(), null);
            fail();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void duplicateIdIsRefused() throws Exception {
        DownloadHelper.addNewTask(app, task("u1", "first"));
        // The second task reuses the id u1; only the first may be fetched.
        DownloadHelper.addNewTask(app, task("u1", "second"));
        deliver();
        waitFor(() -> sent("ACTION_TASK_COMPLETE", "u1", 0));
        // A short grace period, so that a late second request would still land in ranges.
        Thread.sleep(200);
        assertEquals(1, ranges.size());
        assertTrue(ranges.get(0).startsWith("/first"));
        assertTrue(new File(app.getFilesDir(), "dl/first.mp4").exists());
    }

    @Test
    public void toggledWaitingTaskDownloadsOnce() throws Exception {
        // three slow downloads take the running places, so w4 waits (status 0) when toggled
        for (String id : new String[] { "w1", "w2", "w3" }) DownloadHelper.addNewTask(app, task(id, "slow-" + id));
        // A /queued path is served at once when it is finally fetched.
        DownloadHelper.addNewTask(app, task("w4", "queued"));
        deliver();
        waitFor(() -> service.get().engine.hasTask("w4"));
        assertEquals(0, ((DownloadTask) service.get().engine.tasks.get("w4")).getDownloadStatus());
        // The exact object is kept to detect when toggling replaces it.
        Object waiting = service.get().engine.tasks.get("w4");
        DownloadHelper.toggleTask(app, "w4");
        deliver();
        // the places are freed only once the engine has put the toggled copy in the waiting task's place
        waitFor(() -> service.get().engine.tasks.get("w4") != waiting);
        // Freeing the slow downloads lets w4 run.
        release.countDown();
        waitFor(() -> sent("ACTION_TASK_COMPLETE", "w1", 0) && sent("ACTION_TASK_COMPLETE", "w2", 0)
                && sent("ACTION_TASK_COMPLETE", "w3", 0) && sent("ACTION_TASK_COMPLETE", "w4", 0));
        // Lets any duplicate /queued request arrive before counting.
        Thread.sleep(300);
        int requests = 0;
        synchronized (ranges) { for (String r : ranges) if (r.startsWith("/queued")) requests++; }
        // Exactly one /queued request shows the toggled task was fetched once, not twice.
        assertEquals(1, requests);
    }
}
