/*
 * Analytics event names for geofencing, of which only one is defined.
 */
package com.seltetor.models.Geofence;

public enum GeofenceAnalyticsEvent {
	LocationPermissionUpdate
}
