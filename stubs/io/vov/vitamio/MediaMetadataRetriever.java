// Stand-in for Vitamio's io.vov.vitamio.MediaMetadataRetriever (native decoder, not served): reads
// the duration, picture size and tracks from an MP4 file's headers with org.mp4parser:isoparser.
package io.vov.vitamio;

import android.content.Context;
import android.net.Uri;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaMetadataRetriever {
    long duration;
    int width, height;
    /** One {handler type, language} pair per track, in file order. */
    final ArrayList<String[]> tracks = new ArrayList<String[]>();

    public MediaMetadataRetriever(Context context) {
    }

    /** Takes a file path or a file:// URI; throws when the file is missing or not an MP4. */
    public void setDataSource(String path) throws IOException {
        if (path.startsWith("file:"))
            path = Uri.parse(path).getPath();
        if (!new File(path).isFile())
            throw new IOException("No such file: " + path);
        IsoFile iso = new IsoFile(path);
        try {
            MovieBox moov = iso.getMovieBox();
            if (moov == null || moov.getMovieHeaderBox() == null)
                throw new IOException("Not an MP4 file: " + path);
            MovieHeaderBox mvhd = moov.getMovieHeaderBox();
            duration = mvhd.getTimescale() > 0 ? mvhd.getDuration() * 1000 / mvhd.getTimescale() : 0;
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                MediaBox mdia = trak.getMediaBox();
                String type = mdia == null || mdia.getHandlerBox() == null ? "" : mdia.getHandlerBox().getHandlerType();
                String lang = mdia == null || mdia.getMediaHeaderBox() == null ? null : mdia.getMediaHeaderBox().getLanguage();
                tracks.add(new String[] { type, lang });
                if ("vide".equals(type) && width == 0 && trak.getTrackHeaderBox() != null) {
                    width = (int) trak.getTrackHeaderBox().getWidth();
                    height = (int) trak.getTrackHeaderBox().getHeight();
                }
            }
        } finally {
            iso.close();
        }
    }

    /** "duration" (ms), "width" and "height" (pixels); null for other keys. */
    public String extractMetadata(String key) {
        if ("duration".equals(key))
            return String.valueOf(duration);
        if ("width".equals(key))
            return String.valueOf(width);
        if ("height".equals(key))
            return String.valueOf(height);
        return null;
    }

    public void release() {
        tracks.clear();
        duration = width = height = 0;
    }
}
