/*
 * Tests the media scan service against files made on the emulated external storage. Helpers write
 * zero-filled files, or a minimal MP4 whose headers hold a duration and a picture size. They start
 * MediaScannerService with folders or with one path and wait for the broadcast that ends a scan.
 * The media table is then read back as a map from path to MIME type. The tests cover rows added
 * and removed, what the scan skips, a single-file scan through the manifest receiver, and a path
 * sent while a scan still waits on running tasks.
 */
package com.brimeno.zzplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media scan: folders and single files into PlayerDB, and the rules of what is scanned. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * The content is all zeros: only the name and size matter to the scan rules tested here.
     */
    public static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Builds one MP4 box: a 4-byte big-endian length that counts the 8-byte header, the 4-letter
     * type, then the parts in order; box("ftyp", 4 bytes, 4 bytes) is 16 bytes long with length
     * 16.
     */
    private static byte[] box(String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts)
            body.write(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(8 + body.size());
        // writeBytes keeps the low byte of each char, which is exact for ASCII type names.
        data.writeBytes(type);
        body.writeTo(data);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws Exception {
        // ByteBuffer is big-endian by default, the byte order MP4 uses.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values)
            buffer.putInt(v);
        return buffer.array();
    }

    /** A small MP4 file: a movie header with the duration and one video track of the given size. */
    public static File writeMp4(File file, int durationMs, int width, int height) throws Exception {
        int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000, 0x01000000, 0, 0),
                ints(matrix), new byte[24], ints(2));
        // Width and height are shifted 16 bits because the track header stores them as 16.16
        // fixed-point numbers; the track gets the same duration as the movie header.
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, durationMs, 0, 0, 0, 0), ints(matrix),
                ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, durationMs, 0x55c40000));
        // The vide handler marks the track as a video track.
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes("US-ASCII"), new byte[13]);
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The ftyp box goes first and moov after it; the file holds headers only, no media
            // data.
            out.write(box("ftyp", "isom".getBytes("US-ASCII"), ints(0)));
            out.write(moov);
        }
        return file;
    }

    /** Runs the service on the intent and waits for its scan-finished broadcast. */
    public static void scan(Context context, Intent intent) throws Exception {
        // A one-element array, so the anonymous receiver can set the flag.
        final boolean[] done = { false };
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // OR-ing keeps done true once a status of 3 has arrived, even if other status
                // broadcasts follow.
                done[0] |= i.getIntExtra("com.brimeno.android.EXTRA_SCAN_STATUS", -1) == 3;
            }
        };
        context.registerReceiver(receiver, new IntentFilter("com.brimeno.android.ACTION_SCAN_CHANGED"));
        Robolectric.buildService(MediaScannerService.class, intent).create().startCommand(0, 1);
        // Sleeps and idles the main looper so broadcasts posted from the scan get delivered,
        // waiting up to about 10 seconds (500 × 20 ms).
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistered before the assert, so a failed wait does not leave the receiver registered.
        context.unregisterReceiver(receiver);
        assertTrue("scan finished", done[0]);
    }

    /**
     * Paths go in as absolute strings, the same form the tests look rows up by.
     */
    private void scanFolders(File... dirs) throws Exception {
        String[] paths = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++)
            paths[i] = dirs[i].getAbsolutePath();
        scan(app, new Intent(app, MediaScannerService.class)
                .putExtra("com.brimeno.android.EXTRA_DIRECTORIES", paths));
    }

    /** Every row of the media table: path -> mime type. */
    private Map<String, String> rows() {
        // A path seen twice keeps only its last MIME type, so the map's size counts distinct
        // paths.
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(PlayerDB.Media.CONTENT_URI,
                new String[] { PlayerDB.Media.COL_DATA, PlayerDB.Media.COL_MIME_TYPE }, null, null, null)) {
            while (c.moveToNext())
                rows.put(c.getString(0), c.getString(1));
        }
        return rows;
    }

    @Test
    public void scanPutsRowsInAndTakesStaleRowsOut() throws Exception {
        // Four files: a real MP4 of duration 61500 at 320x240, two zero-filled videos (one two
        // folders deep) and a text file; three rows are expected, so the .txt is left out and
        // subfolders are searched.
        File a = writeMp4(new File(root, "Movies/trailer.mp4"), 61500, 320, 240);
        File b = write(new File(root, "Movies/b.mkv"), 300);
        File c = write(new File(root, "Clips/deep/c.avi"), 300);
        write(new File(root, "Movies/notes.txt"), 300);

        scanFolders(root);
        Map<String, String> rows = rows();
        assertEquals(3, rows.size());
        // The Matroska type is stored although the file holds only zeros.
        assertEquals("video/x-matroska", rows.get(b.getAbsolutePath()));
        assertTrue(rows.containsKey(c.getAbsolutePath()));
        // Folder name, duration and the "320 x 240" string are read back from the MP4 headers
        // written above.
        PlayerDB.Media media = (PlayerDB.Media) PlayerDB.queryMedias(app, "trailer").get(0);
        assertEquals("Movies", media.getFolderName());
        assertEquals(61500, media.getDuration());
        assertEquals("320 x 240", media.getResolution());

        // Rescanning after the delete must drop the stale row, leaving a and c.
        assertTrue(b.delete());
        scanFolders(root);
        rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.containsKey(a.getAbsolutePath()));
    }

    @Test
    public void hiddenFoldersTinyFilesAndNomediaBySettingAreSkipped() throws Exception {
        File ok = write(new File(root, "Movies/ok.mp4"), 300);
        File hidden = write(new File(root, ".secret/h.mp4"), 300);
        // A 199-byte file is skipped while 300 bytes is kept, so the size limit lies between them.
        File tiny = write(new File(root, "Movies/tiny.mp4"), 199);
        File nomedia = write(new File(root, "Private/p.mp4"), 300);
        write(new File(root, "Private/.nomedia"), 0);

        // With the setting off, the .nomedia file hides Private/; the hidden folder and the tiny
        // file are skipped as well, leaving only ok.mp4.
        new PlayerPreference(app).putBooleanAndCommit("ignore_nomedia", false);
        scanFolders(root);
        assertEquals(1, rows().size());
        assertTrue(rows().containsKey(ok.getAbsolutePath()));

        // The setting's default ignores .nomedia.
        new PlayerPreference(app).putBooleanAndCommit("ignore_nomedia", true);
        scanFolders(root);
        Map<String, String> rows = rows();
        // With .nomedia ignored, p.mp4 joins ok.mp4, while the hidden folder and the tiny file
        // stay out.
        assertEquals(2, rows.size());
        assertTrue(rows.containsKey(nomedia.getAbsolutePath()));
        assertTrue(!rows.containsKey(hidden.getAbsolutePath()) && !rows.containsKey(tiny.getAbsolutePath()));
    }

    @Test
    public void singleFileScanThroughTheReceiver() throws Exception {
        File file = write(new File(root, "Download/d.mp4"), 300);
        write(new File(root, "Download/e.mp4"), 300);
        // Robolectric drops the manifest filter's <data> scheme, so its broadcasts with a data URI
        // match no receiver: the manifest's receiver for the action is called directly.
        Intent broadcast = new Intent(MediaScannerReceiver.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast))
            receiver.onReceive(app, broadcast);

        // The receiver only queues a service start, which the test then runs through scan().
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaScannerService.class.getName(), started.getComponent().getClassName());
        scan(app, started);
        Map<String, String> rows = rows();
        // One row only: e.mp4 sits in the same folder, but a single-file scan does not take it.
        assertEquals(1, rows.size());
        assertEquals("video/mp4", rows.get(file.getAbsolutePath()));
    }

    @Test
    public void pathSentWhileTheScanWaitsForItsTasksIsScannedToo() throws Exception {
        File late = write(new File(root, "Download/late.mp4"), 300);
        File empty = new File(root, "Empty");
        empty.mkdirs();
        // Built without an intent and driven by calling onStartCommand directly, so the test
        // decides when each start arrives.
        MediaScannerService service = Robolectric.buildService(MediaScannerService.class).create().get();
        Runnable task = () -> { };
        // The scan waits on runningTasks; an entry nothing ever removes holds it in that wait
        // until the test removes it.
        service.runningTasks.add(task); // still running: the scan waits for it
        service.onStartCommand(new Intent().putExtra("com.brimeno.android.EXTRA_DIRECTORIES",
                new String[] { empty.getAbsolutePath() }), 0, 1);
        // Polls for up to about 10 seconds until some thread's stack shows runScan blocked in
        // wait.
        for (int i = 0; i < 500 && !scanWaits(); i++)
            Thread.sleep(20);
        // Start id 2 sends a single file path while the first scan is still waiting.
        service.onStartCommand(new Intent().putExtra("com.brimeno.android.EXTRA_FILE_PATH", late.getAbsolutePath())
                .putExtra("com.brimeno.android.EXTRA_MIME_TYPE", "video/mp4"), 0, 2);
        // notify needs the same monitor that wait uses, so the removal and the notify run together
        // under the lock and wake the waiting scan.
        synchronized (service.runningTasks) {
            service.runningTasks.remove(task);
            service.runningTasks.notify();
        }
        // The empty folder yields no rows, so the late file's row appearing shows the second
        // request was scanned too.
        for (int i = 0; i < 250 && !rows().containsKey(late.getAbsolutePath()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(rows().containsKey(late.getAbsolutePath()));
    }

    /** Whether a scan thread waits in runScan for its tasks. */
    private static boolean scanWaits() {
        // Element 0 is the top of a stack, so s[i - 1] is the method runScan called; wait directly
        // above runScan means it is blocked there.
        for (StackTraceElement[] s : Thread.getAllStackTraces().values())
            for (int i = 1; i < s.length; i++)
                if ("runScan".equals(s[i].getMethodName()) && "wait".equals(s[i - 1].getMethodName()))
                    return true;
        return false;
    }
}
