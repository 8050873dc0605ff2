package com.brivono.fs.trframework;

/** The module instructions (KMI frame) for a device and the KOP that programs them. */
public class ModuleRecord {
    final long serialNumber;
    private final byte[] kmiFrame;
    /**
     * Null when no KOP is known; it is stored as NULL.
     */
    private final Long kopSerialNumber;

    public ModuleRecord(long serialNumber, byte[] kmiFrame, Long kopSerialNumber) {
        this.serialNumber = serialNumber;
        this.kmiFrame = kmiFrame;
        this.kopSerialNumber = kopSerialNumber;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    byte[] getKmiFrame() { return kmiFrame; }
    Long getKopSerialNumber() { return kopSerialNumber; }
}
