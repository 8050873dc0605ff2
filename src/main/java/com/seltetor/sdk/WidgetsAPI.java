/*
 * Fetches the settings of the image carousel, quick links and bottom sheet widgets. The first two
 * are fetched by widget id without caching, and the bottom sheet comes from a kept answer when one
 * exists.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.ImageCarouselConfig;
import com.seltetor.models.Widgets.QuickLinksConfig;

public class WidgetsAPI extends HotelApi {
	public WidgetsAPI(Context context) {
		super(context);
	}

	public void getImageCarouselConfig(int widgetId, HttpCallback callback) {
		send("widgets/carousel", args("id", widgetId), ImageCarouselConfig.class, OBJ, callback);
	}

	public void getQuickLinksConfig(int widgetId, HttpCallback callback) {
		send("widgets/quicklinks", args("id", widgetId), QuickLinksConfig.class, OBJ, callback);
	}

	/**
	 * Without forceRefresh a kept answer is used as it is.
	 */
	public void getBottomSheetConfig(Context context, HttpCallback callback, boolean forceRefresh) {
		// Both modes store a new 200 answer, so a forced refresh also updates what later
		// non-forced calls read.
		send("widgets/bottomsheet", null, BottomSheetConfig.class, forceRefresh ? CACHE : CACHE_FIRST, callback);
	}
}
