package com.brivono.fs.trframework;

import java.util.ArrayList;

/** The flash of a firmware set onto a device: every image of the set the device does not run yet. */
public class TRDeviceFlashRequest {
    public enum State { NotStarted, Prepare, FlashImages, Finish, Complete }

    public final TRDevice device;
    public final TRFirmwareSet firmwareSet;
    public State state = State.NotStarted;
    public String dktUsername;
    public final ArrayList<TRFlashImageProgress> imageProgress = new ArrayList<>();
    public int imageIndex;
    /** Milliseconds to wait after the device shows again, and to wait for it to show. */
    public long postFlashDelay = 5000, scanTimeout = 60000;
    private TRBrokerConfig firmwareConfig;
    /**
     * volatile, so a cancel set from one thread is seen by the thread doing the flashing.
     */
    private volatile boolean cancelled;

    public TRDeviceFlashRequest(TRDevice device, TRFirmwareSet firmwareSet) {
        this.device = device;
        this.firmwareSet = firmwareSet;
    }

    void setFirmwareConfig(TRBrokerConfig config) { firmwareConfig = config; }

    /**
     * setFirmwareConfig must have been called first. An image is skipped when any running version
     * matches it.
     */
    ArrayList<TRFirmwareImage> getImagesToFlash() {
        ArrayList<TRFirmwareImage> images = new ArrayList<>();
        for (TRFirmwareImage image : firmwareSet.images) {
            boolean running = false;
            for (TRFirmwareVersion v : firmwareConfig.firmware)
                running |= image.version.matches(v);
            if (!running)
                images.add(image);
        }
        return images;
    }

    void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isCancelled() { return cancelled; }
}
