/*
 * Keeps the packing list in one shared instance and writes the whole list as Gson JSON under
 * PACKING_ITEMS after every change. loadData must run before any add or clear, because items
 * starts out null.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.PackingItem;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The packing list, kept between runs.
 */
public class PackingItemManager {
	private static final PackingItemManager manager = new PackingItemManager();
	private static final String KEY = "PACKING_ITEMS";
	private List<PackingItem> items;

	public static PackingItemManager getManager() {
		return manager;
	}

	public void loadData(Context context) {
		items = new Gson().fromJson(Utils.getSharePersistent(context, KEY), new TypeToken<List<PackingItem>>() {
		}.getType());
		// When Gson yields null, an empty list is put in its place so that later add and clear
		// calls keep working.
		if (items == null) {
			items = new ArrayList<>();
		}
	}

	public List<PackingItem> getPackingItems() {
		return items;
	}

	public void saveListingItem(Context context, PackingItem item) {
		items.add(item);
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
