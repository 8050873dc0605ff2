/*
 * Holds itinerary items grouped by day in one shared map, loaded from and saved to a JSON string
 * in persistent settings; every change writes the whole map back.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The itinerary: items by day ("EEE / MMM dd, yyyy"), kept between runs.
 */
public class ItineraryListManager {
	private static final ItineraryListManager manager = new ItineraryListManager();
	private static final String KEY = "ITINERARY_ITEMS";
	/**
	 * Null until loadData runs; getItineraryItems, isEmpty and removeAllItems need it loaded,
	 * while saveListingItem loads it itself.
	 */
	private Map<String, List<ItineraryItem>> items;

	public static ItineraryListManager getManager() {
		return manager;
	}

	public void loadData(Context context) {
		// If Gson yields null, the map starts empty; LinkedHashMap keeps days in the order they
		// were first added.
		items = new Gson().fromJson(Utils.getSharePersistent(context, KEY), new TypeToken<LinkedHashMap<String, List<ItineraryItem>>>() {
		}.getType());
		if (items == null) {
			items = new LinkedHashMap<>();
		}
	}

	public Map<String, List<ItineraryItem>> getItineraryItems() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void saveListingItem(Context context, String day, ItineraryItem item) {
		if (items == null)
			loadData(context);
		// A new day gets a fresh list and an existing day gets the item appended, so duplicates
		// are kept.
		items.computeIfAbsent(day, d -> new ArrayList<>()).add(item);
		save(context);
	}

	public void removeAllItems(Context context) {
		items.clear();
		save(context);
	}

	private void save(Context context) {
		Utils.saveSharePersistent(context, KEY, new Gson().toJson(items));
	}
}
