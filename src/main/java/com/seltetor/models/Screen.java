/*
 * Describes a screen by the name of its Android fragment, with display settings in a nested class.
 * The settings object is null when not supplied, and its flags default to false.
 */
package com.seltetor.models;

public class Screen {
	private String androidFragment;
	private ConfigDetails screenConfigDetails;

	public String getAndroidFragment() {
		return androidFragment;
	}

	public ConfigDetails getScreenConfigDetails() {
		return screenConfigDetails;
	}

	public static class ConfigDetails {
		private boolean isActive;
		private boolean hasTransparentTitleBar;
		private boolean hasImageBackground;
		private String imageBackgroundUrl;

		public boolean getIsActive() {
			return isActive;
		}

		public boolean getHasTransparentTitleBar() {
			return hasTransparentTitleBar;
		}

		public boolean getHasImageBackground() {
			return hasImageBackground;
		}

		public String getImageBackgroundUrl() {
			return imageBackgroundUrl;
		}
	}
}
