// Stand-in for Google Maps' SupportMapFragment (not served here): shows its map as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Unlike the Maps SDK, the view is marker text, not a map.
		TextView v = new TextView(inflater.getContext());
		map.show(v);
		return v;
	}
}
