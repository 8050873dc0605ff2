/*
 * Sends the device's registration id and name to the hotel API as a JSON body and hands back the
 * answer parsed as a DeviceToken.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.DeviceToken;

public class DeviceTokenAPI extends HotelApi {
	public DeviceTokenAPI(Context context) {
		super(context);
	}

	public void deviceToken(HttpCallback callback, String registrationId, String deviceName) {
		send("devices", args("registrationId", registrationId, "deviceName", deviceName), DeviceToken.class, OBJ, callback);
	}
}
