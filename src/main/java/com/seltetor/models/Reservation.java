/*
 * A reservation's confirmation number and last name, plus an enum of two reservation status
 * values.
 */
package com.seltetor.models;

public class Reservation {
	private String confirmationNumber;
	private String lastName;

	public enum ReservationStatus {
		InHouse, Reservation
	}

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public String getLastName() {
		return lastName;
	}
}
