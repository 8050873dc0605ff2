/*
 * Pairs a background image URL with the opacity to draw it at. Both have setters, and the opacity
 * is a plain double with no range check here.
 */
package com.seltetor.models;

public class BackgroundImageOptions {
	private String backgroundImageUrl;
	private double backgroundImageOpacity;

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public double getBackgroundImageOpacity() {
		return backgroundImageOpacity;
	}

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	public void setBackgroundImageOpacity(double backgroundImageOpacity) {
		this.backgroundImageOpacity = backgroundImageOpacity;
	}
}
