// Stand-in for Google Maps' GoogleMap (not served here): a text list of the markers' titles and snippets.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<>();
	private TextView view;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		markers.add(options);
		show(view);
		return new Marker();
	}

	/**
	 * Does nothing in this stub; Google Maps moves the camera.
	 */
	public void moveCamera(CameraUpdate update) {
	}

	public void clear() {
		markers.clear();
		show(view);
	}

	void show(TextView v) {
		view = v;
		if (v == null) {
			return;
		}
		StringBuilder s = new StringBuilder();
		for (MarkerOptions m : markers) {
			s.append(m).append('\n');
		}
		v.setText(s);
	}
}
