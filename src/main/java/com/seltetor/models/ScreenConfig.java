/*
 * Home screen appearance settings: a tile presentation number, transparency flags and two
 * backgrounds, each a flag paired with an image URL. The flags and URLs are independent fields, so
 * a true flag with a null URL is possible, and nothing here checks them together.
 */
package com.seltetor.models;

public class ScreenConfig {
	private int tilePresentation;
	private boolean hasTransparentTiles;
	private boolean hasTransparentTitleBar;
	private boolean hasHomescreenBackgroundImage;
	private String homeScreenBackgroundImageUrl;
	private boolean hasAnimatedHomeBackground;
	private String animatedHomeBackgroundImageUrl;

	public int getTilePresentation() {
		return tilePresentation;
	}

	public boolean getHasTransparentTiles() {
		return hasTransparentTiles;
	}

	public boolean getHasTransparentTitleBar() {
		return hasTransparentTitleBar;
	}

	public boolean getHasHomescreenBackgroundImage() {
		return hasHomescreenBackgroundImage;
	}

	public String getHomeScreenBackgroundImageUrl() {
		return homeScreenBackgroundImageUrl;
	}

	public boolean getHasAnimatedHomeBackground() {
		return hasAnimatedHomeBackground;
	}

	public String getAnimatedHomeBackgroundImageUrl() {
		return animatedHomeBackgroundImageUrl;
	}
}
