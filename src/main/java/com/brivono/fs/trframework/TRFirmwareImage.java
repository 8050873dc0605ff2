package com.brivono.fs.trframework;

/** A firmware image; its blocks are kept in the local database. */
public class TRFirmwareImage {
    public final TRFirmwareVersion version;

    public TRFirmwareImage(TRFirmwareVersion version) { this.version = version; }
    /**
     * This gives, for example, "Lock 2.7".
     */
    public String getVersionName() { return version.getShortName(); }
}
