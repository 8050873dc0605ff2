// Stand-in for Google Maps' CameraUpdate (not served here): the text map has no camera.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
