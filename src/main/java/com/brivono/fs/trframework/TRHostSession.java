/*
 * Tracks open connections in one static registry. Constructing a session registers it, close()
 * removes it, and listActiveSessions returns a copy, so callers can iterate while other threads
 * open or close sessions.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

/** A connection the phone holds with a nearby device. */
public class TRHostSession {
    private static final ArrayList<TRHostSession> ACTIVE = new ArrayList<>();
    public final TRDevice device;
    public final boolean authenticated;

    TRHostSession(TRDevice device, boolean authenticated) {
        this.device = device;
        this.authenticated = authenticated;
        synchronized (ACTIVE) {
            ACTIVE.add(this);
        }
    }

    void close() {
        synchronized (ACTIVE) {
            ACTIVE.remove(this);
        }
    }

    static ArrayList<TRHostSession> listActiveSessions() {
        synchronized (ACTIVE) {
            return new ArrayList<>(ACTIVE);
        }
    }
}
