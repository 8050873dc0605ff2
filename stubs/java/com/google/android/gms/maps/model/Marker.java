// Stand-in for Google Maps' Marker (not served here): a handle to an added marker.
package com.google.android.gms.maps.model;

public final class Marker {
}
