/*
 * Wraps a list of detailed reservation records.
 */
package com.seltetor.models;

import java.util.List;

public class ReservationResult {
	private List<ReservationDetail> reservations;

	public List<ReservationDetail> getReservations() {
		return reservations;
	}
}
