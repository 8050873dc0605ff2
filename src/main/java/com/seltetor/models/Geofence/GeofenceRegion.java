/*
 * A circle given by its center coordinates and radius, with an id and a master-region flag. The
 * radius is a float and the coordinates are doubles.
 */
package com.seltetor.models.Geofence;

public class GeofenceRegion {
	private int id;
	private boolean masterRegion;
	private double centerLatitude;
	private double centerLongitude;
	private float radius;

	public int getId() {
		return id;
	}

	public boolean isMasterRegion() {
		return masterRegion;
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	public float getRadius() {
		return radius;
	}
}
