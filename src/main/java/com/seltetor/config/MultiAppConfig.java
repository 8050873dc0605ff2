/*
 * Holds the property list of a multi-property app in a replaceable singleton.
 * populateMultiAppConfig fetches it through AppConfigAPI and, on success, swaps the instance for
 * the fetched object.
 */
package com.seltetor.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;

import java.util.List;

/**
 * The properties of a multi-property app, loaded from the hotel API.
 */
public class MultiAppConfig {
	private static MultiAppConfig instance = new MultiAppConfig();
	private List<PropertyBasicInfo> properties;

	public static MultiAppConfig getInstance() {
		return instance;
	}

	/**
	 * Null until a load succeeds and the instance is replaced.
	 */
	public List<PropertyBasicInfo> getProperties() {
		return properties;
	}

	public void populateMultiAppConfig(Context context, Handler.Callback callback) {
		new AppConfigAPI(context).multiAppConfigWithCache(new HttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				instance = (MultiAppConfig) result.getObj();
				// The callback gets what 1 on success and 0 on failure; a reference taken from
				// getInstance() earlier still points to the old, unloaded object.
				callback.handleMessage(Message.obtain(null, 1));
			}

			@Override
			public void onFailure(int statusCode, String message) {
				callback.handleMessage(Message.obtain(null, 0));
			}
		});
	}
}
