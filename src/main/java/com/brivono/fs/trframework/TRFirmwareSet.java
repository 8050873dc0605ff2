package com.brivono.fs.trframework;

import java.util.ArrayList;

/** A named set of firmware images released together. */
public class TRFirmwareSet {
    public final String name;
    /**
     * The list starts empty; images are added to it directly after construction.
     */
    public final ArrayList<TRFirmwareImage> images = new ArrayList<>();

    public TRFirmwareSet(String name) { this.name = name; }
}
