package com.seltetor.adapters;

import com.seltetor.models.DigitalKeys.DigitalKeyReservation;

/**
 * One key holder of the reservation that can be revoked.
 */
public class RevokeKeysListAdapterItem {
	final DigitalKeyReservation reservation;

	public RevokeKeysListAdapterItem(DigitalKeyReservation reservation) {
		this.reservation = reservation;
	}
}
