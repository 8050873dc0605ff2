package com.brivono.fs.trframework;

/** A room of a property, where a device is installed. */
public class TRRoom {
    /**
     * This id also becomes the device id in TRDeviceInstallRequest.createBrokerConfig.
     */
    private final long id;

    public TRRoom(long id) { this.id = id; }
    public long getId() { return id; }
}
