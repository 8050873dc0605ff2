/*
 * Wraps the list of reservations returned by a lookup.
 */
package com.seltetor.models;

import java.util.List;

public class GetReservationLookupsResult {
	private List<Reservation> reservationLookups;

	public List<Reservation> getReservationLookups() {
		return reservationLookups;
	}
}
