/*
 * Fetches the weather, keeping the last 200 answer to stand in when the API fails.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.Weather;

public class WeatherAPI extends HotelApi {
	public WeatherAPI(Context context) {
		super(context);
	}

	public void weatherWithCache(HttpCallback callback) {
		send("weather", null, Weather.class, CACHE, callback);
	}
}
