/*
 * Groups property data into three sections, config flags and texts, contact information and links,
 * each a static nested class reached through its own getter. A missing section makes its getter
 * return null, so callers must check before reading its fields.
 */
package com.seltetor.models;

public class PropertyData {
	private ConfigData configData;
	private Information information;
	private Links links;

	public ConfigData getConfigData() {
		return configData;
	}

	public Information getInformation() {
		return information;
	}

	public Links getLinks() {
		return links;
	}

	/**
	 * Static, so an instance can exist without an enclosing PropertyData.
	 */
	public static class ConfigData {
		/**
		 * Nothing here writes these fields, so unset booleans read false and unset strings read
		 * null.
		 */
		private boolean displayRegistration;
		private String listingsDisclaimer;
		private boolean displayEmailConcierge;
		private boolean showListingsFilter;
		private String conciergeNoReservationLink;
		private boolean showAccommodationsShareButton;
		private String homeScreenBannerImage;
		private String homeScreenBannerLink;

		public boolean isDisplayRegistration() {
			return displayRegistration;
		}

		public String getListingsDisclaimer() {
			return listingsDisclaimer;
		}

		public boolean getDisplayEmailConcierge() {
			return displayEmailConcierge;
		}

		public boolean getShowListingsFilter() {
			return showListingsFilter;
		}

		public String getConciergeNoReservationLink() {
			return conciergeNoReservationLink;
		}

		public boolean getShowAccommodationsShareButton() {
			return showAccommodationsShareButton;
		}

		public String getHomeScreenBannerImage() {
			return homeScreenBannerImage;
		}

		public String getHomeScreenBannerLink() {
			return homeScreenBannerLink;
		}
	}

	public static class Information {
		private String name;
		private String phone;

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}
	}

	/**
	 * Holds only the website link.
	 */
	public static class Links {
		private String website;

		public String getWebsite() {
			return website;
		}
	}
}
