/*
 * Hands out a new map fragment and later puts markers on it; call getMapFragment first, since
 * setUpMapIfNeeded works on the fragment it last created.
 */
package com.seltetor.google.map;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MarkerInfo;

import java.util.List;

/**
 * The in-app map and its markers.
 */
public class MapManager {
	private SupportMapFragment mapFragment;

	public MapManager(MainActivity activity) {
	}

	public Fragment getMapFragment() {
		mapFragment = SupportMapFragment.newInstance();
		return mapFragment;
	}

	public void setUpMapIfNeeded(List<MarkerInfo> markers) {
		// Clearing first makes repeated calls replace the markers; the camera centres on the first
		// marker at zoom 15, so the list needs at least one entry.
		mapFragment.getMapAsync(map -> {
			map.clear();
			for (MarkerInfo marker : markers) {
				map.addMarker(new MarkerOptions().position(marker.getLatLng()).title(marker.getTitle()).snippet(marker.getDescription()));
			}
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getLatLng(), 15));
		});
	}
}
