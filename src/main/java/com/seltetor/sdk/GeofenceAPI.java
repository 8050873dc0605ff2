/*
 * Reads the geofence configuration and reports region events, permission-level analytics and
 * process logs to the hotel API. The analytics and log calls pass no callback, so HotelApi.send
 * drops their answers and failures once the request ends.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;

public class GeofenceAPI extends HotelApi {
	public GeofenceAPI(Context context) {
		super(context);
	}

	public void getGeofenceConfig(HttpCallback callback) {
		send("geofence/config", null, GeofenceConfig.class, OBJ, callback);
	}

	public void saveMemberRegion(Context context, String regionId, RegionEvent regionEvent, HttpCallback callback) {
		// The region id and event go into the JSON body; the answer is a CallResult in getObj.
		send("geofence/region", args("regionId", regionId, "event", regionEvent), CallResult.class, OBJ, callback);
	}

	public void saveGeofenceAnalytics(GeofenceLocationPermissionLevel permissionLevel, GeofenceAnalyticsEvent event) {
		send("geofence/analytics", args("permissionLevel", permissionLevel, "event", event), CallResult.class, OBJ, null);
	}

	public void logGeofenceProcess(String step, String detail, GeofenceRegion[] regions, String data) {
		// The whole regions array is serialised into the body; with Gson's default settings a null
		// array or string is left out of the JSON.
		send("geofence/log", args("step", step, "detail", detail, "regions", regions, "data", data), CallResult.class, OBJ, null);
	}
}
