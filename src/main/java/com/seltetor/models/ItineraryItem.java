package com.seltetor.models;

public class ItineraryItem {
	private String name;

	public String getName() {
		return name;
	}
}
