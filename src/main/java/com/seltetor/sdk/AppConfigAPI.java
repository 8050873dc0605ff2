/*
 * Fetches the single-app and multi-app configuration, kept in the HotelApi cache, and the screen
 * configuration, which is asked of the API on each call.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.ScreenConfig;

public class AppConfigAPI extends HotelApi {
	public AppConfigAPI(Context context) {
		super(context);
	}

	public void appConfigWithCache(HttpCallback callback) {
		send("config", null, SingleAppConfig.class, CACHE, callback);
	}

	public void multiAppConfigWithCache(HttpCallback callback) {
		send("config/multi", null, MultiAppConfig.class, CACHE, callback);
	}

	public void screenConfig(HttpCallback callback) {
		// With OBJ alone no answer is stored, so an unreachable API ends in onFailure with status
		// 0.
		send("config/screen", null, ScreenConfig.class, OBJ, callback);
	}
}
