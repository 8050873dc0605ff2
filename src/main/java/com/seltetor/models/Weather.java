/*
 * Current weather as strings: temperature, feels-like, high, low, a description and an icon value,
 * none of them parsed into numbers here.
 */
package com.seltetor.models;

public class Weather {
	private String temperature;
	private String feelsLike;
	private String high;
	private String low;
	private String description;
	private String icon;

	public String getTemperature() {
		return temperature;
	}

	public String getFeelsLike() {
		return feelsLike;
	}

	public String getHigh() {
		return high;
	}

	public String getLow() {
		return low;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}
}
