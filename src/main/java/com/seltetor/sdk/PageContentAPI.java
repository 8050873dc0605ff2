/*
 * Fetches events, offers, listings and custom page content from the hotel API and signs an email
 * up for offers. No call is cached, so each failure reaches onFailure.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.Event;
import com.seltetor.models.HotelOffer;
import com.seltetor.models.ItineraryItem;

public class PageContentAPI extends HotelApi {
	public PageContentAPI(Context context) {
		super(context);
	}

	public void events(HttpCallback callback) {
		// With no body this is a GET, answered as a list of Event in getList.
		send("content/events", null, Event.class, LIST, callback);
	}

	public void memberEvents(HttpCallback callback) {
		send("content/events/member", null, Event.class, LIST, callback);
	}

	public void customPageContent(int customContentId, String memberReference, HttpCallback callback) {
		// The content id and member reference go in the JSON body, and the page comes back in
		// getObj.
		send("content/custom", args("id", customContentId, "memberReference", memberReference), CustomPageContent.class, OBJ, callback);
	}

	public void offers(HttpCallback callback) {
		send("content/offers", null, HotelOffer.class, LIST, callback);
	}

	public void offersSignup(String email, HttpCallback callback) {
		send("content/offers/signup", args("email", email), CallResult.class, OBJ, callback);
	}

	/**
	 * Listings (places to dine, shop, visit...) of a category, or of all categories when it is empty.
	 */
	public void listings(String category, HttpCallback callback) {
		send("content/listings", args("category", category), ItineraryItem.class, LIST, callback);
	}
}
