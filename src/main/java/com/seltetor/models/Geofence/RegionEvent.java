/*
 * Region transition kinds: enter and exit, plus Unknown as a third value.
 */
package com.seltetor.models.Geofence;

public enum RegionEvent {
	Unknown, Enter, Exit
}
