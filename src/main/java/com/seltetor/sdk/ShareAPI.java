/*
 * Fetches share content for a reservation or member profile. MAP mode parses the answer as a JSON
 * object of ShareItem values by name, read from getMap.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.ShareData;

public class ShareAPI extends HotelApi {
	public ShareAPI(Context context) {
		super(context);
	}

	public void getShareData(String type, String sharingType, int reservationId, int memberProfileId, HttpCallback callback) {
		send("share", args("type", type, "sharingType", sharingType, "reservationId", reservationId,
				"memberProfileId", memberProfileId), ShareData.ShareItem.class, MAP, callback);
	}
}
