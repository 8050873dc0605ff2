/*
 * Wraps a tr_debug_log row as a TRLogEntry. Columns are read by position, and index 0 (id) is
 * skipped.
 */
package com.brivono.fs.trframework;

import android.database.Cursor;

/** A row of tr_debug_log. */
final class DebugLogRecord {
    private final TRLogEntry entry;

    DebugLogRecord(Cursor c) {
        entry = new TRLogEntry(c.getLong(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5), c.getLong(6), c.getString(7), c.getString(8));
    }

    TRLogEntry toLogEntry() { return entry; }
}
