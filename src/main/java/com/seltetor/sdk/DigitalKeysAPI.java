/*
 * Wraps the digital key calls of the hotel API. These cover validating a device for a reservation
 * through a sent code, requesting access, getting and confirming access codes, and listing or
 * deleting a reservation's devices. Each call posts its arguments as a JSON body and none is
 * cached, so each failure reaches the callback.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;

public class DigitalKeysAPI extends HotelApi {
	public DigitalKeysAPI(Context context) {
		super(context);
	}

	public void sendDeviceValidation(String confirmationNumber, String lastName, String validationTypeName, int validationType,
			String memberReference, String email, HttpCallback callback) {
		// The six values go into the JSON body in the order listed, and the answer arrives in
		// getObj as a DigitalKeyDeviceValidation.
		send("digitalkeys/validation/send", args("confirmationNumber", confirmationNumber, "lastName", lastName,
				"validationTypeName", validationTypeName, "validationType", validationType, "memberReference", memberReference,
				"email", email), DigitalKeyDeviceValidation.class, OBJ, callback);
	}

	public void confirmDeviceValidation(String confirmationNumber, String validationCode, String memberReference, String email,
			HttpCallback callback) {
		// Sends validationCode with the same confirmation number; the answer parses into the same
		// DigitalKeyDeviceValidation type as the send step.
		send("digitalkeys/validation/confirm", args("confirmationNumber", confirmationNumber, "validationCode", validationCode,
				"memberReference", memberReference, "email", email), DigitalKeyDeviceValidation.class, OBJ, callback);
	}

	public void requestDigitalKeyAccess(String guestName, String confirmationNumber, HttpCallback callback) {
		send("digitalkeys/access/request", args("guestName", guestName, "confirmationNumber", confirmationNumber),
				DigitalKeyRequestAccessResponse.class, OBJ, callback);
	}

	/**
	 * A one-time code that lets another phone load this device's key for the reservation.
	 */
	public void getAccessCode(String confirmationNumber, String lastName, HttpCallback callback) {
		// Parses into the same response type as requestDigitalKeyAccess, so both answers are read
		// the same way from getObj.
		send("digitalkeys/access/code", args("confirmationNumber", confirmationNumber, "lastName", lastName),
				DigitalKeyRequestAccessResponse.class, OBJ, callback);
	}

	public void confirmAccessCode(String accessCode, String memberReference, HttpCallback callback) {
		send("digitalkeys/access/confirm", args("accessCode", accessCode, "memberReference", memberReference),
				DigitalKeyConfirmAccessCodeResponse.class, OBJ, callback);
	}

	public void getDevicesForReservation(String confirmationNumber, HttpCallback callback) {
		// LIST mode puts the devices in getList, and getObj stays null.
		send("digitalkeys/devices", args("confirmationNumber", confirmationNumber), DigitalKeyReservation.class, LIST, callback);
	}

	public void deleteDeviceForReservation(String confirmationNumber, String deviceToken, HttpCallback callback) {
		// Not cached, so a failed delete reaches onFailure with the API's status and body.
		send("digitalkeys/devices/delete", args("confirmationNumber", confirmationNumber, "deviceToken", deviceToken),
				CallResult.class, OBJ, callback);
	}
}
