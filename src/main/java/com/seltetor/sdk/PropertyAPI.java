/*
 * Fetches the property's basic info and full data. Each is kept in the HotelApi cache, so a stored
 * answer serves when the API cannot be reached or fails with 500 or above.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;

public class PropertyAPI extends HotelApi {
	public PropertyAPI(Context context) {
		super(context);
	}

	public void dataBasicWithCache(HttpCallback callback) {
		send("property/basic", null, PropertyBasicInfo.class, CACHE, callback);
	}

	public void dataWithCache(HttpCallback callback) {
		send("property/data", null, PropertyData.class, CACHE, callback);
	}
}
