// Stand-in for Vitamio's io.vov.vitamio.ThumbnailUtils (native decoder, not served): no frames can
// be decoded here, so a thumbnail or frame is a plain grey placeholder in the video's real shape
// (read by MediaMetadataRetriever); null when the file can't be read.
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;

public class ThumbnailUtils {
    public static final int MINI_KIND = 1;
    public static final int MICRO_KIND = 3;
    private static final int PLACEHOLDER = 0xff606060;

    /** MICRO_KIND fits the picture in 96 pixels, other kinds in 512. */
    public static Bitmap createVideoThumbnail(Context context, String path, int kind) {
        int[] size = videoSize(context, path);
        if (size == null)
            return null;
        float scale = (kind == MICRO_KIND ? 96f : 512f) / Math.max(size[0], size[1]);
        return placeholder(Math.round(size[0] * scale), Math.round(size[1] * scale));
    }

    /** The frame at a position: full size. */
    public static Bitmap extractVideoFrame(Context context, String path, long position) {
        int[] size = videoSize(context, path);
        return size == null ? null : placeholder(size[0], size[1]);
    }

    private static int[] videoSize(Context context, String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever(context);
        try {
            r.setDataSource(path);
            return r.width > 0 && r.height > 0 ? new int[] { r.width, r.height } : null;
        } catch (Exception e) {
            return null;
        } finally {
            r.release();
        }
    }

    private static Bitmap placeholder(int width, int height) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        b.eraseColor(PLACEHOLDER);
        return b;
    }
}
