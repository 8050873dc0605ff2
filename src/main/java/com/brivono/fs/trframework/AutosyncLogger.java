/*
 * Writes sync decisions to the Android log. Each line is tagged with the caller's simple class
 * name, and debug lines read "method: message".
 */
package com.brivono.fs.trframework;

import android.util.Log;

/** Logs the sync decisions to the Android log. */
final class AutosyncLogger {
    static void debug(Class<?> c, String method, String message) {
        Log.d(c.getSimpleName(), method + ": " + message);
    }

    static void logDuration(Class<?> c, long startMillis, String label) {
        // Elapsed time runs from startMillis to this call, so a start 1200 ms ago logs "label:
        // took 1200 ms".
        debug(c, label, "took " + (System.currentTimeMillis() - startMillis) + " ms");
    }

    static void logException(Class<?> c, String method, Exception e) { Log.e(c.getSimpleName(), method, e); }
    static void logWarning(Class<?> c, String method, Exception e) { Log.w(c.getSimpleName(), method, e); }
}
