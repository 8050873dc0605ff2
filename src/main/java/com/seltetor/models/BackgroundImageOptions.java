package com.seltetor.models;

public class BackgroundImageOptions {
	private String backgroundImageUrl;
	private double backgroundImageOpacity;

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	public void setBackgroundImageOpacity(double backgroundImageOpacity) {
		this.backgroundImageOpacity = backgroundImageOpacity;
	}
}
