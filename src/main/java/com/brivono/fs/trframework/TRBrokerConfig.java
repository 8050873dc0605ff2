package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * The configuration of a broker device: its serial number, the device id it was programmed
 * with, and the firmware it runs.
 */
public class TRBrokerConfig {
    public final long serialNumber;
    public final long deviceId;
    /**
     * Starts empty. getImagesToFlash and fromFlashedConfig read whatever versions are added later.
     */
    public final ArrayList<TRFirmwareVersion> firmware = new ArrayList<>();

    public TRBrokerConfig(long serialNumber, long deviceId) {
        this.serialNumber = serialNumber;
        this.deviceId = deviceId;
    }
}
