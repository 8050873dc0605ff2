/*
 * One carousel image: its path, a link URL and a gated flag, all read-only.
 */
package com.seltetor.models.Widgets;

public class ImageCarouselItem {
	private String imagePath;
	private String imageLinkUrl;
	private boolean isGated;

	public String getImagePath() {
		return imagePath;
	}

	public String getImageLinkUrl() {
		return imageLinkUrl;
	}

	public boolean isGated() {
		return isGated;
	}
}
