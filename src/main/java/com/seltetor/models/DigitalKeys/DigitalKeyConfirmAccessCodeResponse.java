/*
 * Reply to an access code check: a validity flag, the matched reservation and a message, all
 * read-only.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.models.ReservationDetail;

public class DigitalKeyConfirmAccessCodeResponse {
	private boolean isValidCode;
	private ReservationDetail reservation;
	private String message;

	public boolean getIsValidCode() {
		return isValidCode;
	}

	public ReservationDetail getReservation() {
		return reservation;
	}

	public String getMessage() {
		return message;
	}
}
