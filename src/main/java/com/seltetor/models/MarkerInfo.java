/*
 * Immutable map marker data: a position, title and description fixed in the constructor and only
 * read afterwards.
 */
package com.seltetor.models;

import com.google.android.gms.maps.model.LatLng;

public class MarkerInfo {
	private final LatLng latLng;
	private final String title;
	private final String description;

	/**
	 * Null arguments are stored as given.
	 */
	public MarkerInfo(LatLng latLng, String title, String description) {
		this.latLng = latLng;
		this.title = title;
		this.description = description;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
