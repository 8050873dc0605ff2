/*
 * A client id and a region array. The array is returned as stored, not copied.
 */
package com.seltetor.models.Geofence;

public class GeofenceConfig {
	private int clientId;
	private GeofenceRegion[] regions;

	public int getClientId() {
		return clientId;
	}

	public GeofenceRegion[] getRegions() {
		return regions;
	}
}
