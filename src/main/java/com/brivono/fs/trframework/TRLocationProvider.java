package com.brivono.fs.trframework;

import android.location.Location;

/** Supplies the phone's location to device operations. */
public interface TRLocationProvider {
    Location getLocation();
}
