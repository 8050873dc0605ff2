/*
 * An offer's title and description, both read-only strings.
 */
package com.seltetor.models;

public class HotelOffer {
	private String title;
	private String description;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
