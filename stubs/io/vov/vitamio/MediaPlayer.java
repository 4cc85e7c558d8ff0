// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (native decoder, not served). No picture or
// sound: it reads the file's real duration, size and tracks (MediaMetadataRetriever), keeps a play
// clock that advances while started, plays the cues of an added .srt file as timed text, and
// reports its events through the given handler g with g's codes (1 prepared, 2 completion,
// 4 seek complete, 5 video size, 100 error, 1000 timed text).
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import io.vov.vitamio.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
    /** Track types: 1 video, 2 audio, 3 subtitles in the file, 4 external subtitle files. */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1, MEDIA_TRACK_TYPE_AUDIO = 2,
            MEDIA_TRACK_TYPE_TIMEDTEXT = 3, MEDIA_TRACK_TYPE_SUBTITLE = 4;
    /** External subtitle file extensions, without the dot. */
    public static final String[] SUB_TYPES = { "srt", "ssa", "ass", "smi", "sub", "txt" };
    private static final Pattern SRT_TIME = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    OnPreparedListener mOnPreparedListener;
    OnCompletionListener mOnCompletionListener;
    OnBufferingUpdateListener mOnBufferingUpdateListener;
    OnSeekCompleteListener mOnSeekListener;
    OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    OnErrorListener mOnErrorListener;
    OnInfoListener mOnInfoListener;
    OnTimedTextListener mOnTimedTextListener;
    OnCachingUpdateListener mOnCachingUpdateListener;
    OnHWRenderFailedListener mOnHWRenderFailedListener;

    private final Context context;
    private final boolean preferHW;
    private final g handler;
    private String path;
    private Uri uri;
    private volatile boolean prepared;
    private boolean playing, looping, timedTextShown;
    private long duration, position, startedAt;
    private int videoWidth, videoHeight, audioTrack = -1, timedTextTrack = -1;
    private float speed = 1f;
    private String shownText;
    private final ArrayList<Track> tracks = new ArrayList<Track>();
    private PowerManager.WakeLock wakeLock;
    /** Decoder settings the callers pass; kept, with no decoder here to apply them. */
    private long bufferSize;
    private boolean deinterlace;
    private int videoQuality, videoChroma;
    private float audioAmplify = 1f, leftVolume = 1f, rightVolume = 1f;
    private String timedTextEncoding;

    private final Runnable clock = new Runnable() {
        public void run() {
            tick();
        }
    };

    public MediaPlayer(Context context) {
        this(context, false);
    }

    public MediaPlayer(Context context, boolean preferHWDecoder) {
        this.context = context;
        this.preferHW = preferHWDecoder;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new g(this, this, looper);
    }

    public void setDataSource(String path) {
        if (path.startsWith("/"))
            this.path = path;
        else
            setDataSource(context, Uri.parse(path));
    }

    public void setDataSource(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            path = uri.getPath();
        else
            this.uri = uri;
    }

    /** Reads the source on another thread, then posts 5 and 1 (or 100 when it can't be read). */
    public void prepareAsync() {
        new Thread("MediaPlayer-prepare") {
            public void run() {
                load();
            }
        }.start();
    }

    public void prepare() {
        load();
    }

    private void load() {
        try {
            // A network or content URI is read in full into the cache before anything is known
            // about it. So in this stub, preparing waits for the whole download, and buffering
            // events (701, 702, 901) or buffering updates are never sent. Vitamio, by contrast,
            // buffers a stream while playing it and reports that progress.
            if (path == null && uri != null)
                path = copyToCache(uri);
            MediaMetadataRetriever r = new MediaMetadataRetriever(context);
            // Only MP4 headers can be read here, so any other container ends in error 100 in this
            // stub, unlike Vitamio's decoder, which opens many more formats.
            r.setDataSource(path == null ? "" : path);
            duration = r.duration;
            videoWidth = r.width;
            videoHeight = r.height;
            synchronized (tracks) {
                for (String[] t : r.tracks) {
                    int type = "vide".equals(t[0]) ? MEDIA_TRACK_TYPE_VIDEO : "soun".equals(t[0])
                            ? MEDIA_TRACK_TYPE_AUDIO : ("sbtl".equals(t[0]) || "text".equals(t[0])
                            || "subt".equals(t[0])) ? MEDIA_TRACK_TYPE_TIMEDTEXT : 0;
                    if (type == MEDIA_TRACK_TYPE_AUDIO && audioTrack < 0)
                        audioTrack = tracks.size();
                    tracks.add(new Track(type, null, t[1]));
                }
            }
            prepared = true;
            handler.sendMessage(handler.obtainMessage(5, videoWidth, videoHeight));
            handler.sendEmptyMessage(1);
        } catch (IOException e) {
            Log.e("prepare " + (path != null ? path : uri), e);
            handler.sendMessage(handler.obtainMessage(100, MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    /** A stream (http, content) is read whole into the cache folder first. */
    private String copyToCache(Uri uri) throws IOException {
        InputStream in = "content".equals(uri.getScheme()) ? context.getContentResolver()
                .openInputStream(uri) : new URL(uri.toString()).openStream();
        File f = File.createTempFile("stream", ".mp4", context.getCacheDir());
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return f.getPath();
    }

    public void start() {
        if (!prepared || playing)
            return;
        if (position >= duration)
            position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        stayAwake(true);
        tick();
    }

    public void pause() {
        if (!playing)
            return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(clock);
        stayAwake(false);
    }

    public void stop() {
        pause();
        prepared = false;
        position = 0;
    }

    public void seekTo(long msec) {
        if (!prepared)
            return;
        position = Math.max(0, Math.min(msec, duration));
        startedAt = SystemClock.uptimeMillis();
        shownText = null;
        if (playing)
            tick();
        handler.sendEmptyMessage(4);
    }

    public long getCurrentPosition() {
        if (!playing)
            return position;
        long p = position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return Math.min(p, duration);
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void reset() {
        stop();
        handler.removeCallbacksAndMessages(null);
        path = null;
        uri = null;
        duration = videoWidth = videoHeight = 0;
        audioTrack = timedTextTrack = -1;
        synchronized (tracks) {
            tracks.clear();
        }
    }

    public void release() {
        reset();
        stayAwake(false);
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnTimedTextListener = null;
        mOnCachingUpdateListener = null;
        mOnHWRenderFailedListener = null;
    }

    /** Runs while playing: ends the file at its duration and sends the subtitle cue changes. */
    private void tick() {
        handler.removeCallbacks(clock);
        if (!playing)
            return;
        long pos = getCurrentPosition();
        if (pos >= duration) {
            playing = false;
            position = duration;
            if (looping)
                start();
            else
                handler.sendEmptyMessage(2);
            return;
        }
        long next = duration;
        Track t = timedTextShown && timedTextTrack >= 0 ? tracks.get(timedTextTrack) : null;
        if (t != null && t.starts != null) {
            String text = "";
            for (int i = 0; i < t.starts.length; i++) {
                if (pos < t.starts[i]) {
                    next = Math.min(next, t.starts[i]);
                } else if (pos < t.ends[i]) {
                    text = t.texts[i];
                    next = Math.min(next, t.ends[i]);
                }
            }
            if (!text.equals(shownText)) {
                shownText = text;
                Message m = handler.obtainMessage(1000);
                m.getData().putInt("sub_type", 0);
                m.getData().putString("sub_string", text);
                handler.sendMessage(m);
            }
        }
        handler.postDelayed(clock, Math.max(1, (long) Math.ceil((next - pos) / speed)));
    }

    /** Adds an external subtitle file as a track of type 4; the cues of a .srt file are read. */
    public void addTimedTextSource(String subPath) throws IOException {
        File f = new File(subPath);
        if (!f.isFile())
            throw new IOException("No such file: " + subPath);
        Track t = new Track(MEDIA_TRACK_TYPE_SUBTITLE, f.getName(), null);
        // In this stub only .srt cues are parsed. A .ssa, .ass, .smi, .sub or .txt file becomes a
        // track with null cue arrays, so selecting it shows no text at all, unlike Vitamio, which
        // renders those formats.
        if (subPath.toLowerCase().endsWith(".srt")) {
            ArrayList<long[]> times = new ArrayList<long[]>();
            ArrayList<String> texts = new ArrayList<String>();
            // The file is read in the platform's default charset; the encoding given to
            // setTimedTextEncoding is kept but never applied to these subtitles.
            BufferedReader reader = new BufferedReader(new FileReader(f));
            try {
                StringBuilder text = null;
                for (String line; (line = reader.readLine()) != null;) {
                    Matcher m = SRT_TIME.matcher(line);
                    if (m.find()) {
                        times.add(new long[] { millis(m, 1), millis(m, 5) });
                        texts.add("");
                        text = new StringBuilder();
                    } else if (text != null && line.trim().length() > 0) {
                        text.append(text.length() > 0 ? "\n" : "").append(line.trim());
                        texts.set(texts.size() - 1, text.toString());
                    } else {
                        text = null;
                    }
                }
            } finally {
                reader.close();
            }
            t.starts = new long[times.size()];
            t.ends = new long[times.size()];
            t.texts = texts.toArray(new String[0]);
            for (int i = 0; i < times.size(); i++) {
                t.starts[i] = times.get(i)[0];
                t.ends[i] = times.get(i)[1];
            }
        }
        synchronized (tracks) {
            tracks.add(t);
        }
    }

    private static long millis(Matcher m, int g) {
        return ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60
                + Long.parseLong(m.group(g + 2))) * 1000 + Long.parseLong(m.group(g + 3));
    }

    /** One TrackInfo per track type, each mapping the track index to its format. */
    public TrackInfo[] getTrackInfo() {
        SparseArray<SparseArray<MediaFormat>> byType = new SparseArray<SparseArray<MediaFormat>>();
        synchronized (tracks) {
            for (int i = 0; i < tracks.size(); i++) {
                Track t = tracks.get(i);
                if (byType.get(t.type) == null)
                    byType.put(t.type, new SparseArray<MediaFormat>());
                byType.get(t.type).put(i, t.format);
            }
        }
        TrackInfo[] info = new TrackInfo[byType.size()];
        for (int i = 0; i < info.length; i++)
            info[i] = new TrackInfo(byType.keyAt(i), byType.valueAt(i));
        return info;
    }

    public void selectTrack(int index) {
        if (index < 0 || index >= tracks.size())
            return;
        int type = tracks.get(index).type;
        if (type == MEDIA_TRACK_TYPE_AUDIO) {
            audioTrack = index;
        } else if (type == MEDIA_TRACK_TYPE_TIMEDTEXT || type == MEDIA_TRACK_TYPE_SUBTITLE) {
            timedTextTrack = index;
            shownText = null;
            if (playing)
                tick();
        }
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getTimedTextTrack() {
        return timedTextTrack;
    }

    public void setTimedTextShown(boolean shown) {
        timedTextShown = shown;
    }

    public void setPlaybackSpeed(float speed) {
        position = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
        if (playing)
            tick();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isPreferHWDecoder() {
        return preferHW;
    }

    /** No decoder here, so there is no frame to give: callers fall back to ThumbnailUtils. */
    public Bitmap getCurrentFrame() {
        return null;
    }

    public void setWakeMode(Context context, int mode) {
        boolean held = wakeLock != null && wakeLock.isHeld();
        if (held)
            wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, MediaPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
        if (held)
            wakeLock.acquire();
    }

    void stayAwake(boolean awake) {
        if (wakeLock != null && awake && !wakeLock.isHeld())
            wakeLock.acquire();
        else if (wakeLock != null && !awake && wakeLock.isHeld())
            wakeLock.release();
    }

    public void setBufferSize(long bufSize) {
        bufferSize = bufSize;
    }

    public void setDeinterlace(boolean deinterlace) {
        this.deinterlace = deinterlace;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    public void setVideoChroma(int chroma) {
        videoChroma = chroma;
    }

    public void setAudioAmplify(float amplify) {
        audioAmplify = amplify;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void setTimedTextEncoding(String encoding) {
        timedTextEncoding = encoding;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnTimedTextListener(OnTimedTextListener l) {
        mOnTimedTextListener = l;
    }

    public void setOnCachingUpdateListener(OnCachingUpdateListener l) {
        mOnCachingUpdateListener = l;
    }

    public void setOnHWRenderFailedListener(OnHWRenderFailedListener l) {
        mOnHWRenderFailedListener = l;
    }

    private static class Track {
        final int type;
        final MediaFormat format = new MediaFormat();
        long[] starts, ends;
        String[] texts;

        Track(int type, String title, String language) {
            this.type = type;
            format.setString("title", title);
            format.setString("language", "und".equals(language) ? null : language);
        }
    }

    public static class TrackInfo {
        private final int trackType;
        private final SparseArray<MediaFormat> trackInfoArray;

        TrackInfo(int trackType, SparseArray<MediaFormat> trackInfoArray) {
            this.trackType = trackType;
            this.trackInfoArray = trackInfoArray;
        }

        public int getTrackType() {
            return trackType;
        }

        public SparseArray<MediaFormat> getTrackInfoArray() {
            return trackInfoArray;
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnTimedTextListener {
        void onTimedText(String text);

        void onTimedTextUpdate(byte[] pixels, int width, int height);
    }

    public interface OnCachingUpdateListener {
        void onCachingUpdate(MediaPlayer mp, long[] segments);

        void onCachingSpeed(MediaPlayer mp, int speed);

        void onCachingStart(MediaPlayer mp);

        void onCachingComplete(MediaPlayer mp);

        void onCachingNotAvailable(MediaPlayer mp, int info);
    }

    public interface OnHWRenderFailedListener {
        void onFailed();
    }
}
