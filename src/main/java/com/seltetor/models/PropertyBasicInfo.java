/*
 * Basic facts about a property: its name, address parts, coordinates as doubles, a short
 * description and images. All are read-only, absent coordinates read 0.0, and the image list may
 * be null.
 */
package com.seltetor.models;

import java.util.List;

public class PropertyBasicInfo {
	private String name;
	private String address;
	private String city;
	private String state;
	private double latitude;
	private double longitude;
	private String shortDescription;
	private List<Image> propertyImages;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public List<Image> getPropertyImages() {
		return propertyImages;
	}
}
