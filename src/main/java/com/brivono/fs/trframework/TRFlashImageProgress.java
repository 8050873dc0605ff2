package com.brivono.fs.trframework;

/** How far the flash of one image got, with the time each stage took. */
public class TRFlashImageProgress {
    public enum State { Transmit, WaitForReboot, Verify, Complete }

    public final TRFirmwareImage image;
    /**
     * State is null until the first stage is set.
     */
    public State state;
    /** Fraction of the blocks sent, 0 to 1. */
    public float progress;
    /**
     * There is one stopwatch per stage, plus totalWatch spanning the whole flash.
     */
    public final Stopwatch transmitWatch = new Stopwatch(), totalWatch = new Stopwatch(),
            rebootWatch = new Stopwatch(), verifyWatch = new Stopwatch();

    TRFlashImageProgress(TRFirmwareImage image) { this.image = image; }
}
