/*
 * Three location permission levels: when in use, always, or denied.
 */
package com.seltetor.models.Geofence;

public enum GeofenceLocationPermissionLevel {
	AuthorizedWhenInUse, AuthorizedAlways, Denied
}
