package com.seltetor.google.gcm;

import android.content.Context;

import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.util.UUID;

/**
 * Push registration. There is no push service here, so this install gets its own registration
 * id, kept as "registration_id" (the device id the hotel's pages are given).
 */
public class GcmManager {
	public GcmManager() {
		Context context = MainActivity.mainActivityInstance;
		// The id is created once per install; later runs find it and leave it unchanged.
		if (StringUtils.isEmpty(Utils.getSharePersistent(context, "registration_id"))) {
			Utils.saveSharePersistent(context, "registration_id", UUID.randomUUID().toString());
		}
	}
}
