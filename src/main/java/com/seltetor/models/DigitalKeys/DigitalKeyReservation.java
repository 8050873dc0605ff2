/*
 * Links a reservation's confirmation number to a device token, both read-only.
 */
package com.seltetor.models.DigitalKeys;

public class DigitalKeyReservation {
	private String confirmationNumber;
	private String deviceToken;

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public String getDeviceToken() {
		return deviceToken;
	}
}
