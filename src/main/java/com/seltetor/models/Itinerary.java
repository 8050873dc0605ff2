/*
 * One row of an itinerary list. The date-label constructor leaves item null and the item
 * constructor leaves dateLabel null, while type is stored as the caller passes it.
 */
package com.seltetor.models;

public class Itinerary {
	private int type;
	private String dateLabel;
	private ItineraryItem item;

	public Itinerary(int type, String dateLabel) {
		this.type = type;
		this.dateLabel = dateLabel;
	}

	public Itinerary(int type, ItineraryItem item) {
		this.type = type;
		this.item = item;
	}

	public int getType() {
		return type;
	}

	public String getDateLabel() {
		return dateLabel;
	}

	public ItineraryItem getItem() {
		return item;
	}
}
