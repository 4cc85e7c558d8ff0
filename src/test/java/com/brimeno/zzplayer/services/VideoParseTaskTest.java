/*
 * Runs VideoParseTask end to end against the YouTubeServer, which is started once for the class.
 * Each parse stores a quality in SettingsConf and runs the task on the app's async pool with a
 * handler on the main looper. It then pumps that looper until the handler has captured the posted
 * VideoPrepairResult. streamOf checks that the result keeps the title and the seek position given
 * to the task and carries a URL with a positive content length, then reduces that URL to its itag
 * so formats can be compared. normalizeTube is checked on its own as a static mapping of YouTube
 * URLs.
 */
package com.brimeno.zzplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.URLUtils;
import com.brimeno.android.vo.Video;
import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.vo.VideoPrepairResult;
import com.youtube.YouTubeServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parsing a watch page into the stream to play. */
@RunWith(RobolectricTestRunner.class)
public class VideoParseTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test, so every parse below can fetch its page from it.
        YouTubeServer.start();
    }

    /**
     * Returns null when no message arrives within the polling window.
     */
    private VideoPrepairResult parse(String quality, String url) throws InterruptedException {
        // The quality reaches the task through settings rather than as an argument, so it must be
        // written before the task starts.
        new SettingsConf(app).setYtbQuality(quality);
        Video video = new Video();
        video.setUrl(url);
        video.setTitle("Cat and dog become friends");
        // A one-element array lets the anonymous handler hand its result back to this method.
        final VideoPrepairResult[] result = new VideoPrepairResult[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other message code fails the test while the looper is being pumped.
                assertEquals(R.id.msg_video_prepared, msg.what);
                result[0] = (VideoPrepairResult) msg.obj;
            }
        };
        // The 1500 passed here is expected back as mSeekMsec; the task is given the context, the
        // handler to post to and the video.
        new VideoParseTask(1500).executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, app, handler, video);
        // Up to 500 rounds of 20 ms, about 10 seconds: the sleep gives the pool thread time to
        // work, and idling the main looper delivers its message to the handler.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private String streamOf(String quality) throws InterruptedException {
        VideoPrepairResult result = parse(quality, "http://m.youtube.com/watch?v=Cd2wPa6yR8o");
        assertNull(result.mError);
        assertEquals(1500, result.mSeekMsec);
        assertEquals("Cat and dog become friends", result.mVideo.getTitle());
        String url = result.mVideo.getUrl();
        // the stream server takes the signature, deciphered when the page gave it enciphered
        assertTrue(url, URLUtils.getContentLength(url, "") > 0);
        // Keeps only the itag digits, so "...&itag=22&..." becomes "22"; a URL without an itag
        // would come back whole.
        return url.replaceAll(".*[?&]itag=(\\d+).*", "$1");
    }

    @Test
    public void qualitySettingPicksTheFormat() throws Exception {
        // the page's supported formats, best first: 22 (720p), 18 (360p), 17 and 36 (3GP)
        assertEquals("22", streamOf(SettingsConf.YTB_QUALITY_HIGH));
        // Medium yields 17 rather than 18, so the medium setting maps to a 3GP format here, not to
        // 360p.
        assertEquals("17", streamOf(SettingsConf.YTB_QUALITY_MEDIUM));
        assertEquals("36", streamOf(SettingsConf.YTB_QUALITY_LOW));

        // A video id the server does not know gives an error string instead of a video.
        assertEquals("Network error", parse(SettingsConf.YTB_QUALITY_HIGH,
                "http://m.youtube.com/watch?v=NoSuchVideo").mError);
    }

    @Test
    public void watchUrlIsNormalised() {
        // An https or www host, extra query parameters and an attribution link all reduce to the
        // mobile watch URL with only v kept.
        assertEquals("http://m.youtube.com/watch?v=Cd2wPa6yR8o", VideoParseTask.normalizeTube(
                "https://www.youtube.com/watch?feature=player_embedded&v=Cd2wPa6yR8o"));
        assertEquals("http://m.youtube.com/watch?v=Cd2wPa6yR8o", VideoParseTask.normalizeTube(
                "http://www.youtube.com/attribution_link?u=/watch?v=Cd2wPa6yR8o&feature=share"));
        // A YouTube page that is not a watch page comes back unchanged, and a non-YouTube host
        // yields null.
        assertEquals("http://www.youtube.com/results?search_query=cat",
                VideoParseTask.normalizeTube("http://www.youtube.com/results?search_query=cat"));
        assertEquals("http://m.youtube.com/", VideoParseTask.normalizeTube("http://m.youtube.com/"));
        assertNull(VideoParseTask.normalizeTube("http://example.com/watch?v=Cd2wPa6yR8o"));
    }
}
