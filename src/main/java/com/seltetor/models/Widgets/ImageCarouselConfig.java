/*
 * Carousel items plus a slide display duration as an int, whose unit is not set here.
 */
package com.seltetor.models.Widgets;

import java.util.List;

public class ImageCarouselConfig {
	private List<ImageCarouselItem> carouselItems;
	private int slideDisplayDuration;

	public List<ImageCarouselItem> getCarouselItems() {
		return carouselItems;
	}

	public int getSlideDisplayDuration() {
		return slideDisplayDuration;
	}
}
