/*
 * Holds the current property's settings in a singleton: names, links, image paths, currency,
 * reservation texts, feature flags, colours, screens, widgets and digital-key settings.
 * populateSingleAppConfig loads them through AppConfigAPI and replaces the instance wholesale with
 * the fetched object, so references taken before loading keep the empty object. Until a load
 * succeeds, every field is null or false.
 */
package com.seltetor.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Widgets.Widget;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;

import java.util.List;
import java.util.Map;

/**
 * The configuration of the property named by AppConfig, loaded from the hotel API.
 */
public class SingleAppConfig {
	/**
	 * Not final, because a successful load replaces it; the starting object has no fields set, so
	 * colorForKey returns black for every key.
	 */
	private static SingleAppConfig instance = new SingleAppConfig();
	private String hotelName;
	private String roomEngineLink;
	private String registerUrl;
	private String appToolbarLogoImagePath;
	private String appPropertyInfoImagePath;
	private String currency;
	private String accessReservationText;
	private String accessReservationErrorText;
	private String restrictedReservationMessage;
	/**
	 * Flags read false until a loaded config supplies them.
	 */
	private boolean useInAppMaps;
	private boolean showMessageCenterButton;
	private boolean gatedHotelSpecificContent;
	private boolean hasGeofence;
	private boolean useMemberFeatures;
	private boolean useAlphanumericConfirmationNumber;
	private boolean dontAutoProceed;
	private Map<String, String> colors;
	private ScreenConfig screenConfig;
	private List<Screen> screens;
	private List<Widget> widgets;
	private DigitalKeyConfig digitalKeyConfig;

	public static SingleAppConfig getInstance() {
		return instance;
	}

	public void populateSingleAppConfig(Context context, Handler.Callback callback) {
		new AppConfigAPI(context).appConfigWithCache(new HttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				// The result is cast to SingleAppConfig and becomes the instance; then the
				// callback gets what 1.
				instance = (SingleAppConfig) result.getObj();
				callback.handleMessage(Message.obtain(null, 1));
			}

			@Override
			public void onFailure(int statusCode, String message) {
				// On failure the old instance stays, and the callback gets what 0 without the
				// status or message.
				callback.handleMessage(Message.obtain(null, 0));
			}
		});
	}

	/**
	 * The configured colour for a key ("#rrggbb"), black when the key is not configured.
	 */
	public int colorForKey(String key) {
		// colors is null until a loaded config supplies it; the check keeps the default object
		// usable.
		String color = colors == null ? null : colors.get(key);
		// "#ff0000" gives opaque red; a value parseColor can't read, such as "red-ish", makes it
		// throw IllegalArgumentException.
		return color == null ? Color.BLACK : Color.parseColor(color);
	}

	/**
	 * Like the other getters, this returns null before a load succeeds.
	 */
	public String getHotelName() {
		return hotelName;
	}

	public String getRoomEngineLink() {
		return roomEngineLink;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public String getAppToolbarLogoImagePath() {
		return appToolbarLogoImagePath;
	}

	public String getAppPropertyInfoImagePath() {
		return appPropertyInfoImagePath;
	}

	public String getCurrency() {
		return currency;
	}

	public String getAccessReservationText() {
		return accessReservationText;
	}

	public String getAccessReservationErrorText() {
		return accessReservationErrorText;
	}

	public String getRestrictedReservationMessage() {
		return restrictedReservationMessage;
	}

	public boolean getUseInAppMaps() {
		return useInAppMaps;
	}

	public boolean isShowMessageCenterButton() {
		return showMessageCenterButton;
	}

	public boolean getGatedHotelSpecificContent() {
		return gatedHotelSpecificContent;
	}

	public boolean getHasGeofence() {
		return hasGeofence;
	}

	public boolean getUseMemberFeatures() {
		return useMemberFeatures;
	}

	public boolean getUseAlphanumericConfirmationNumber() {
		return useAlphanumericConfirmationNumber;
	}

	public boolean getDontAutoProceed() {
		return dontAutoProceed;
	}

	public ScreenConfig getScreenConfig() {
		return screenConfig;
	}

	/**
	 * The only setter, so screen config is the one setting changed in place on the shared
	 * instance.
	 */
	public void setScreenConfig(ScreenConfig screenConfig) {
		this.screenConfig = screenConfig;
	}

	/**
	 * The loaded list is returned as it is, so callers share it with the config.
	 */
	public List<Screen> getScreens() {
		return screens;
	}

	public List<Widget> getWidgets() {
		return widgets;
	}

	public DigitalKeyConfig getDigitalKeyConfig() {
		return digitalKeyConfig;
	}
}
