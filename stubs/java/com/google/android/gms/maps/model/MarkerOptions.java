// Stand-in for Google Maps' MarkerOptions (not served here): its text is its title and snippet.
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class MarkerOptions {
	private String title;
	private String snippet;

	/**
	 * Position is ignored here, unlike Google Maps.
	 */
	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	@Override
	public String toString() {
		return Objects.toString(title, "") + "\n" + Objects.toString(snippet, "");
	}
}
