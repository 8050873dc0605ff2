package com.brivono.fs.trframework;

import android.util.Log;

/** Logs device operations to the Android log. */
final class DeviceLog {
    /**
     * Same format as AutosyncLogger: tagged with the class's simple name.
     */
    static void debug(Class<?> c, String method, String message) {
        Log.d(c.getSimpleName(), method + ": " + message);
    }

    static void error(Class<?> c, String method, Exception e) { Log.e(c.getSimpleName(), method, e); }
}
