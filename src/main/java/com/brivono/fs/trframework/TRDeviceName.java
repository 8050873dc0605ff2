package com.brivono.fs.trframework;

/** A device name of an owner, with the serial number of the device that has it. */
public class TRDeviceName {
    private final String deviceName;
    public TROwner owner;
    /**
     * This is a Long, not a long, so it can stay null until setSerialNumber is called.
     */
    public Long serialNumber;

    TRDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceName() { return deviceName; }
    void setOwner(TROwner owner) { this.owner = owner; }
    void setSerialNumber(Long serialNumber) { this.serialNumber = serialNumber; }
}
