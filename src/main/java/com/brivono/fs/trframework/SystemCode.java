package com.brivono.fs.trframework;

/** The code that ties a device to its property. */
public class SystemCode {
    /**
     * Stored in the system_code columns, where rows are matched by this value.
     */
    public final long code;

    public SystemCode(long code) { this.code = code; }
}
