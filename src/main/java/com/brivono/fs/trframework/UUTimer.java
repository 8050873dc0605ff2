/*
 * Keeps a static map from name to the live timer, guarded by the class lock, and runs every timer
 * on one shared daemon scheduler thread, so listeners run one at a time.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Named one-shot timers: start(...) starts one (replacing a running one of the same name), cancel(...)
 * cancels one. Listeners run on the timer thread.
 */
final class UUTimer {
    interface Listener {
        void onTimer(UUTimer timer, Object userInfo);
    }

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "UUTimer");
        t.setDaemon(true);
        return t;
    });
    private static final HashMap<String, UUTimer> TIMERS = new HashMap<>();
    private final String id;
    private ScheduledFuture<?> future;

    private UUTimer(String id) { this.id = id; }

    static synchronized void start(String id, long delayMillis, Object userInfo, Listener listener) {
        // Cancelling first means restarting a name resets its delay instead of adding a second
        // timer.
        cancel(id);
        UUTimer timer = new UUTimer(id);
        TIMERS.put(id, timer);
        timer.future = EXECUTOR.schedule(() -> {
            if (fired(timer))
                listener.onTimer(timer, userInfo);
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    static synchronized void cancel(String id) {
        UUTimer timer = TIMERS.remove(id);
        if (timer != null)
            timer.future.cancel(false);
    }

    /**
     * The two-argument remove succeeds only if this exact timer is still mapped, so a timer
     * cancelled or replaced after its task began does not call its listener.
     */
    private static synchronized boolean fired(UUTimer timer) { return TIMERS.remove(timer.id, timer); }
}
