/*
 * Fetches the notification list as one MessageResult in getObj, asking the API on each call with
 * no cache.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.MessageResult;

public class NotificationAPI extends HotelApi {
	public NotificationAPI(Context context) {
		super(context);
	}

	public void getNotificationsList(HttpCallback callback) {
		send("notifications", null, MessageResult.class, OBJ, callback);
	}
}
