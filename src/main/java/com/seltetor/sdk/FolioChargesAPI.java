/*
 * Fetches a reservation's folio charges by confirmation number and last name. The values are
 * posted as JSON and never cached, and the answer arrives in getObj as a FolioChargesResult.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.FolioChargesResult;

public class FolioChargesAPI extends HotelApi {
	public FolioChargesAPI(Context context) {
		super(context);
	}

	public void getFolioCharges(String confirmationNumber, String lastName, HttpCallback callback) {
		send("folio", args("confirmationNumber", confirmationNumber, "lastName", lastName), FolioChargesResult.class, OBJ, callback);
	}
}
