/*
 * Posts work to the main thread through the main looper, or runs it on a shared, growing pool of
 * daemon threads that never keep the process alive.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ThreadRunner {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TRFramework");
        t.setDaemon(true);
        return t;
    });

    static void runOnMainThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    static void runInBackground(Runnable r) { BACKGROUND.execute(r); }
}
