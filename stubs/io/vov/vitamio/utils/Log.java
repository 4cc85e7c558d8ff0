// Stand-in for Vitamio's io.vov.vitamio.utils.Log (not served): printf-style messages to
// android.util.Log under one tag.
package io.vov.vitamio.utils;

import java.util.IllegalFormatException;

/**
 * Logs each message unformatted when it gets no arguments or its format pattern is invalid.
 */
public class Log {
    public static final String TAG = "Vitamio";

    public static void i(String msg, Object... args) {
        android.util.Log.i(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        android.util.Log.d(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        android.util.Log.e(TAG, format(msg, args));
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }

    private static String format(String msg, Object... args) {
        try {
            return args.length == 0 ? msg : String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
