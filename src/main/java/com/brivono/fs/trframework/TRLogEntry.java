/*
 * Holds one immutable debug log record: its time, level, calling class, method and thread, a
 * serial number, a category and the message text.
 */
package com.brivono.fs.trframework;

/** One entry of the debug log. */
public class TRLogEntry {
    public final long time, threadId, serialNumber;
    public final String level, callingClass, callingMethod, category, message;

    TRLogEntry(long time, String level, String callingClass, String callingMethod, long threadId, long serialNumber, String category, String message) {
        this.time = time;
        this.level = level;
        this.callingClass = callingClass;
        this.callingMethod = callingMethod;
        this.threadId = threadId;
        this.serialNumber = serialNumber;
        this.category = category;
        this.message = message;
    }
}
