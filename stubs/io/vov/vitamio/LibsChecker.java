// Stand-in for Vitamio's io.vov.vitamio.LibsChecker (not served): checks that the (stand-in)
// library is ready before a player screen uses it.
package io.vov.vitamio;

import android.app.Activity;

public final class LibsChecker {
    public static boolean checkVitamioLibs(Activity context, int msgId) {
        return Vitamio.isInitialized(context, msgId);
    }
}
