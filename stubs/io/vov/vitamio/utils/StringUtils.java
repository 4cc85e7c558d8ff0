// Stand-in for Vitamio's io.vov.vitamio.utils.StringUtils (not served): play times as text.
package io.vov.vitamio.utils;

import java.util.Locale;

public class StringUtils {
    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String generateTime(long time) {
        long seconds = time / 1000;
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
