// Stand-in for Vitamio's io.vov.vitamio.Vitamio (not served): the real one checks that its native
// decoder libraries are unpacked; this stand-in's library is the MP4 header reader it hands on to.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context, int rawId) {
        try {
            Class.forName("org.mp4parser.IsoFile");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
