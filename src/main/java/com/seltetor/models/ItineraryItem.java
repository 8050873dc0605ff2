/*
 * An itinerary entry's name and address, both read-only.
 */
package com.seltetor.models;

public class ItineraryItem {
	private String name;
	private String address;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
