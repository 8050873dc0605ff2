/*
 * Retrieves a reservation, saves and lists reservation lookups, and lists a token's reservations
 * through the hotel API, with no caching.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;

public class ReservationsAPI extends HotelApi {
	public ReservationsAPI(Context context) {
		super(context);
	}

	public void reservationRetrieval(String lastName, String confirmationNumber, String memberReference, HttpCallback callback) {
		send("reservations/retrieve", args("lastName", lastName, "confirmationNumber", confirmationNumber,
				"memberReference", memberReference), ReservationDetail.class, OBJ, callback);
	}

	public void reservationLookupSave(ReservationDetail reservation) {
		// The whole ReservationDetail becomes the JSON body; with no callback the answer is
		// dropped.
		send("reservations/lookups/save", reservation, ReservationDetail.class, OBJ, null);
	}

	public void reservationLookupsRetrieval(HttpCallback callback) {
		send("reservations/lookups", null, GetReservationLookupsResult.class, OBJ, callback);
	}

	public void reservationList(String token, String startDate, String endDate, HttpCallback callback) {
		// The dates go into the body as the strings given, and the answer is one ReservationResult
		// in getObj.
		send("reservations/list", args("token", token, "startDate", startDate, "endDate", endDate), ReservationResult.class, OBJ, callback);
	}
}
