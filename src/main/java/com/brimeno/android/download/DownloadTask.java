/*
 * Runs one download on a pool thread and reports it to its listener. run checks for a cancel, sets
 * status 1 and posts preDownload. It then downloads under a lock on the temp path, frees its queue
 * place, and posts finish or error with status 4 or 3. download picks up at the temp file's
 * length, asks for the rest with a Range header, appends to the temp file, and renames it to the
 * path at the end. Progress, size and status fields are volatile because the pool thread writes
 * them while other threads read them through the getters.
 */
package com.brimeno.android.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One download: the URL is read into a temp file beside the path, resumed from the temp file's
 * length with a Range request, and the finished file is moved to the path. The listener is told
 * through the engine's event handler.
 */
public class DownloadTask implements Runnable {

    /** Progress is reported at most this often (ms). */
    private static final long PROGRESS_INTERVAL = 500;

    private Context context;
    private DownloadEngine engine;
    private DownloadTaskListener listener;
    private URL url;
    private String title;
    private String path;
    private String id;
    private String desc;
    private String thumbnail;
    /**
     * Written by run on the pool thread under the task's lock and by setDownloadStatus; read by
     * toMessage and the getters from other threads.
     */
    private volatile int downloadStatus;
    private volatile long totalSize;
    /**
     * Starts as the temp file's length, so a queued or copied task shows the bytes already on
     * disk; download resets it to the resume offset and adds each chunk.
     */
    private volatile long downloadSize;
    private long timeLength;
    private boolean showNotify;
    private boolean allowScanner;
    /**
     * cancel and run's check-then-set share the task's monitor, so a cancel can't slip between the
     * first check and status 1.
     */
    private volatile boolean cancelled;

    /** The caller's own data (DownloadService keeps the notification id here). */
    public Object tag;

    public DownloadTask(Context context, DownloadEngine engine, String url, String title, String path,
            DownloadTaskListener listener) throws MalformedURLException {
        this.context = context;
        this.engine = engine;
        this.url = new URL(url);
        this.title = title;
        this.path = path;
        this.listener = listener;
        // A missing temp file gives 0, so a fresh download starts at zero and a half-finished one
        // shows its progress before it runs.
        this.downloadSize = getTempFile().length();
    }

    /** A new task for the same download (a task runs once); it goes on from the temp file. */
    public DownloadTask copy() throws MalformedURLException {
        // The constructor rereads the temp file's length, so downloadSize comes from disk rather
        // than from this task, and cancelled starts false in the copy.
        DownloadTask task = new DownloadTask(context, engine, url.toString(), title, path, listener);
        task.id = id;
        task.desc = desc;
        task.thumbnail = thumbnail;
        task.downloadStatus = downloadStatus;
        task.totalSize = totalSize;
        task.timeLength = timeLength;
        task.showNotify = showNotify;
        task.allowScanner = allowScanner;
        task.tag = tag;
        return task;
    }

    /**
     * Stops the download after its current read; the temp file stays for a later resume. No event is
     * sent for it.
     */
    public synchronized void cancel() {
        cancelled = true;
    }

    public DownloadMessage toMessage() {
        DownloadMessage msg = new DownloadMessage();
        msg.setId(id);
        msg.setUrl(getUrl());
        msg.setTitle(title);
        msg.setDesc(desc);
        msg.setPath(path);
        msg.setThumbnail(thumbnail);
        msg.setStatus(downloadStatus);
        msg.setTotalSize(totalSize);
        msg.setTimeLength(timeLength);
        msg.setShowNotify(showNotify);
        msg.setAllowScanner(allowScanner);
        msg.setBytesReaded(downloadSize);
        return msg;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A task cancelled while it waits in the pool only gives up its queue place; no
            // listener event is posted.
            if (cancelled) {
                engine.taskQueue.removeTask(this);
                return;
            }
            downloadStatus = 1;
        }
        post(new Runnable() {
            public void run() {
                listener.preDownload(DownloadTask.this);
            }
        });
        boolean finished = false;
        Throwable error = null;
        File temp = getTempFile();
        // One download at a time writes a temp file: a resumed copy waits for the paused one.
        synchronized (temp.getAbsolutePath().intern()) {
            try {
                // Any Throwable is kept as the cause, so a failure still frees the queue place and
                // reaches errorDownload.
                finished = download(temp);
            } catch (Throwable e) {
                error = e;
            }
        }
        // The place is freed before the cancel check, so a cancelled task releases it too.
        engine.taskQueue.removeTask(this);
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // download returns false only on a cancel, which returns above, so 3 goes with an
            // error and 4 with success.
            downloadStatus = finished ? 4 : 3;
        }
        // error is reassigned in the catch, so the anonymous Runnable needs this final copy.
        final Throwable cause = error;
        post(new Runnable() {
            public void run() {
                if (cause == null) {
                    listener.finishDownload(DownloadTask.this);
                } else {
                    listener.errorDownload(DownloadTask.this, cause);
                }
            }
        });
    }

    private boolean download(File temp) throws IOException, DownloadException {
        // Both checks come before any file or connection is opened; either failure reaches
        // errorDownload through run.
        if (!DownloadHelper.isNetworkAvalable()) {
            throw new DownloadException("No network available", url.toString());
        }
        if (DownloadHelper.isStorageLow()) {
            throw new DownloadException("Storage is low", path);
        }
        // The temp file sits beside the path, so this also makes the target's folder.
        File dir = temp.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Read inside the temp path lock, so it includes every byte a paused copy wrote.
        long start = temp.length();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Example: a 4000-byte temp file sends "bytes=4000-"; a 206 reply keeps start at 4000
            // and the new bytes are appended.
            if (start > 0) {
                con.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = con.getResponseCode();
            // A 200 means the whole file is coming, so the temp file is rewritten from byte 0; any
            // code other than 200 or 206 is an error.
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("HTTP " + code + " " + con.getResponseMessage(), url.toString());
            }
            // expected is -1 when the length is unknown; with start 4000 and 6000 bytes of content
            // it is 10000. totalSize keeps its old value if the length is unknown.
            long length = con.getContentLengthLong();
            long expected = length < 0 ? -1 : start + length;
            if (expected >= 0) {
                totalSize = expected;
            }
            downloadSize = start;
            in = con.getInputStream();
            // Appends only when resuming; with start 0 the temp file is truncated.
            out = new FileOutputStream(temp, start > 0);
            byte[] buf = new byte[8192];
            long reported = System.currentTimeMillis();
            int len;
            while ((len = in.read(buf)) > 0) {
                // Checked after each read returns; the chunk just read is not written, and the
                // temp file keeps the bytes so far.
                if (cancelled) {
                    return false;
                }
                out.write(buf, 0, len);
                downloadSize += len;
                // At most one updateProcess per interval, so the last chunks may not be reported
                // before finishDownload.
                if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                    reported = System.currentTimeMillis();
                    post(new Runnable() {
                        public void run() {
                            listener.updateProcess(DownloadTask.this);
                        }
                    });
                }
            }
            // Closed before the rename and set to null, so the finally block does not close it a
            // second time.
            out.close();
            out = null;
            if (cancelled) {
                return false;
            }
            // With expected at -1 this check cannot fail, so a download of unknown length counts
            // as whole when the stream ends.
            if (downloadSize < expected) {
                throw new DownloadException("Connection closed at " + downloadSize + " of " + expected,
                        url.toString());
            }
            // Set from the bytes received, which also fills totalSize when the length was unknown.
            totalSize = downloadSize;
            File file = new File(path);
            // Any file already at the path is removed, so the rename replaces it.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new DownloadException("Can't move " + temp + " to " + path, path);
            }
            return true;
        } finally {
            // This block closes the streams and drops the connection on every exit, including a
            // cancel or an error; a failure closing the input is ignored.
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
            if (out != null) {
                out.close();
            }
            con.disconnect();
        }
    }

    private void post(Runnable r) {
        // Events are dropped when the engine has no handler or the task has no listener, so a
        // download can run with nobody told.
        Handler handler = engine.getEventHandler();
        if (handler != null && listener != null) {
            handler.post(r);
        }
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getUrl() { return url.toString(); }

    public String getTitle() { return title; }

    public String getDesc() { return desc; }

    public void setDesc(String desc) { this.desc = desc; }

    public String getThumbnail() { return thumbnail; }

    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public int getDownloadStatus() { return downloadStatus; }

    public void setDownloadStatus(int status) { this.downloadStatus = status; }

    public String getDownloadStatusDesc() {
        return DownloadStatus.getStatusDesc(context, downloadStatus);
    }

    public long getTotalSize() { return totalSize; }

    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }

    public long getDownloadSize() { return downloadSize; }

    public long getTimeLength() { return timeLength; }

    public void setTimeLength(long timeLength) { this.timeLength = timeLength; }

    public boolean isShowNotify() { return showNotify; }

    public void setShowNotify(boolean showNotify) { this.showNotify = showNotify; }

    public boolean isAllowScanner() { return allowScanner; }

    public void setAllowScanner(boolean allowScanner) { this.allowScanner = allowScanner; }

    public DownloadTaskListener getListener() { return listener; }

    public String getFileName() { return new File(path).getName(); }

    public String getFilePath() { return path; }

    /**
     * The constructor, run and download all derive the temp file here, so they agree on one file
     * per path.
     */
    public File getTempFile() { return new File(path + ".tmp"); }
}
