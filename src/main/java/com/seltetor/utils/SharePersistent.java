package com.seltetor.utils;

import android.content.Context;

/**
 * The app's kept values: the same store as Utils.getSharePersistent.
 */
public class SharePersistent {
	private static final SharePersistent instance = new SharePersistent();

	public static SharePersistent getInstance() {
		return instance;
	}

	/**
	 * A missing key gives an empty string.
	 */
	public String get(Context context, String key) {
		return Utils.getSharePersistent(context, key);
	}
}
