package com.brimeno.core.client.log;

import android.util.Log;

/**
 * Gives a class its logger, writing to the Android log under the class's name.
 */
public final class MinLoggerFactory {

    public static MinLogger getLogger(Class<?> clazz) {
        return new MinLogger(clazz.getSimpleName());
    }

    public static final class MinLogger {
        private final String tag;

        MinLogger(String tag) {
            this.tag = tag;
        }

        public void error(String message) {
            Log.e(tag, message);
        }
    }

    private MinLoggerFactory() {
    }
}
