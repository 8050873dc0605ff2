/*
 * Fetches the app's explore, info, toolbar, menu, welcome, branding and link components from the
 * hotel API. Each call goes through HotelApi.send with CACHE, so a stored answer stands in when
 * the API cannot be reached or fails with 500 or above.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.BrandingItem;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MenuItem;
import com.seltetor.models.WelcomeContent;

public class AppComponentsAPI extends HotelApi {
	public AppComponentsAPI(Context context) {
		super(context);
	}

	public void exploreMenuItemsWithCache(HttpCallback callback) {
		send("components/explore", null, MenuItem.class, LIST | CACHE, callback);
	}

	public void hotelInfoItemsWithCache(int mobileAppComponentTypeId, HttpCallback callback) {
		// The type id goes in a JSON body, so the request is a POST and each id gets its own cache
		// entry.
		send("components/info", args("typeId", mobileAppComponentTypeId), MenuItem.class, LIST | CACHE, callback);
	}

	public void toolbarItemsWithCache(boolean member, HttpCallback callback) {
		// member is sent in the body, so member and guest toolbars are cached under different
		// keys.
		send("components/toolbar", args("member", member), MenuItem.class, LIST | CACHE, callback);
	}

	public void menuItemsWithCache(HttpCallback callback) {
		send("components/menu", null, MenuItem.class, LIST | CACHE, callback);
	}

	public void welcomeScreenContentWithCache(HttpCallback callback) {
		send("components/welcome", null, WelcomeContent.class, LIST | CACHE, callback);
	}

	public void brandingItemsWithCache(HttpCallback callback) {
		// Without LIST the answer parses as one BrandingItem, read from getObj rather than
		// getList.
		send("components/branding", null, BrandingItem.class, CACHE, callback);
	}

	public void externalPageLinksWithCache(HttpCallback callback) {
		send("components/links", null, ExternalPageLink.class, CACHE, callback);
	}
}
