/*
 * Stores geofence regions as a JSON array under one key of the app's kept values and reads them
 * back as a list.
 */
package com.seltetor.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Geofence.GeofenceRegion;

import java.util.List;

/**
 * Keeps the geofence regions where the geofence service can read them.
 */
public class GeofenceUtils {
	private static final String KEY = "GEOFENCE_REGIONS";

	public static void saveGeofenceRegions(Context context, GeofenceRegion[] regions) {
		Utils.saveSharePersistent(context, KEY, new Gson().toJson(regions));
	}

	public static List<GeofenceRegion> getGeofenceRegions(Context context) {
		// Nothing saved reads as the empty string, which Gson parses to null, so callers get null
		// rather than an empty list.
		return new Gson().fromJson(Utils.getSharePersistent(context, KEY), new TypeToken<List<GeofenceRegion>>() {
		}.getType());
	}
}
