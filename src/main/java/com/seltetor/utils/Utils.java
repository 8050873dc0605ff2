/*
 * Gathers app-wide helpers. These cover reading app.properties, the "SharePersistent" preferences
 * that hold member tokens and other kept values, and reservation lookups in the activity's own
 * preferences. They also cover screen backgrounds and widget checks from SingleAppConfig, the
 * in-app update check, and screen, keyboard, web and currency helpers. isLogin, getMember and
 * clearMember read or remove member keys in the kept values, and HotelApi reads its TOKEN and
 * DEVICE_TOKEN headers from the same store.
 */
package com.seltetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Widgets.Widget;
import com.seltetor.models.Widgets.WidgetDisplayLocation;

import java.io.InputStream;
import java.util.Currency;
import java.util.List;
import java.util.Properties;

public class Utils {
	/**
	 * This is the base key of the lookup JSON; multi-app lookups append the property name, so
	 * property "Pier" uses "reservationLookupPier".
	 */
	private static final String LOOKUP = "reservationLookup";
	/**
	 * These are the keys clearMember removes; a member value kept under any other key survives
	 * clearMember unless it is added here.
	 */
	private static final String[] MEMBER_KEYS = {"TOKEN", "MEMBER_AUTH_TOKEN", "MEMBER_AUTH_TOKEN_EXPIRATION", "MEMBER_REFERENCE",
			"MEMBER_PHOTO_URL", "NON_MEMBER_ACCOUNT", "MEMBER_BOOKING_LINK", "FIRST_NAME"};
	private static Properties properties;

	/**
	 * synchronized so that parallel first calls, including those from HotelApi worker threads,
	 * load the file once. A missing file gives a null stream that load rejects, and this surfaces
	 * as an IllegalStateException.
	 */
	public static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Utils.class.getClassLoader().getResourceAsStream("app.properties")) {
				properties.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("app.properties missing", e);
			}
		}
		return properties;
	}

	/**
	 * Every kept value below goes to this one preferences file, which is private to the app.
	 */
	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("SharePersistent", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as "", never null, so emptiness is tested with StringUtils.isEmpty, as
	 * isLogin does.
	 */
	public static String getSharePersistent(Context context, String key) {
		return store(context).getString(key, "");
	}

	/**
	 * apply writes to disk in the background, but a read right after on the same store already
	 * sees the new value.
	 */
	public static void saveSharePersistent(Context context, String key, String value) {
		store(context).edit().putString(key, value).apply();
	}

	public static boolean getSharePersistentBoolean(Context context, String key) {
		return store(context).getBoolean(key, false);
	}

	public static void saveSharePersistentBoolean(Context context, String key, boolean value) {
		store(context).edit().putBoolean(key, value).apply();
	}

	public static void saveSharePersistentInt(Context context, String key, int value) {
		store(context).edit().putInt(key, value).apply();
	}

	/**
	 * A member is logged in while a login token is kept.
	 */
	public static boolean isLogin(Context context) {
		// Any non-empty TOKEN counts, whatever its value.
		return !StringUtils.isEmpty(getToken(context));
	}

	public static String getToken(Context context) {
		return getSharePersistent(context, "TOKEN");
	}

	/**
	 * Builds a MemberInfo by running the four kept values through Gson as a JSON object, so these
	 * property names must match MemberInfo's fields; missing keys come in as empty strings.
	 */
	public static MemberInfo getMember(Context context) {
		JsonObject member = new JsonObject();
		member.addProperty("token", getToken(context));
		member.addProperty("memberAuthToken", getSharePersistent(context, "MEMBER_AUTH_TOKEN"));
		member.addProperty("memberAuthTokenExpiration", getSharePersistent(context, "MEMBER_AUTH_TOKEN_EXPIRATION"));
		member.addProperty("memberReference", getSharePersistent(context, "MEMBER_REFERENCE"));
		return new Gson().fromJson(member, MemberInfo.class);
	}

	/**
	 * All removals go into one editor, so the store changes in a single apply.
	 */
	public static void clearMember(Context context) {
		SharedPreferences.Editor editor = store(context).edit();
		for (String key : MEMBER_KEYS) {
			editor.remove(key);
		}
		editor.apply();
	}

	/**
	 * The lookup lives in the activity's own preferences, "lastName" and "confirmationNumber" under
	 * their own keys (read there directly), the whole lookup as JSON.
	 */
	public static void saveReservationLookup(Context context, ReservationLookupData data) {
		((Activity) context).getPreferences(Context.MODE_PRIVATE).edit()
				.putString("lastName", data.getLastName())
				.putString("confirmationNumber", data.getConfirmationNumber())
				.putString(LOOKUP, new Gson().toJson(data)).apply();
	}

	public static ReservationLookupData GetExistingReservationLookup(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException.
		SharedPreferences preferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
		// Either the JSON or the lastName key is enough. With lastName alone, the "{}" default
		// below yields an empty lookup that the single keys then fill.
		if (!preferences.contains(LOOKUP) && !preferences.contains("lastName")) {
			return null;
		}
		ReservationLookupData data = new Gson().fromJson(preferences.getString(LOOKUP, "{}"), ReservationLookupData.class);
		// The single keys win over the names inside the JSON, and a missing key sets null.
		data.setLastName(preferences.getString("lastName", null));
		data.setConfirmationNumber(preferences.getString("confirmationNumber", null));
		return data;
	}

	/**
	 * Removes only the plain lookup; lookups saved per property name are kept.
	 */
	public static void clearReservationLookup(MainActivity activity) {
		activity.getPreferences(Context.MODE_PRIVATE).edit().remove(LOOKUP).remove("lastName").remove("confirmationNumber").apply();
	}

	/**
	 * Reads the lookup under the property's own key; when none is saved Gson gets a null string
	 * and returns null.
	 */
	public static ReservationLookupData getMultiAppReservationLookup(MainActivity activity, String propertyName) {
		return new Gson().fromJson(activity.getPreferences(Context.MODE_PRIVATE).getString(LOOKUP + propertyName, null),
				ReservationLookupData.class);
	}

	public static void saveMultiAppReservationLookup(MainActivity activity, String propertyName, ReservationLookupData data) {
		// Per-property lookups hold only the JSON, without the separate lastName and
		// confirmationNumber keys.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString(LOOKUP + propertyName, new Gson().toJson(data)).apply();
	}

	/**
	 * These permission flags live in the activity's own preferences, not in the "SharePersistent"
	 * store, so getSharePersistentBoolean does not read them.
	 */
	public static void saveLocationPermissionsDenied(Context context, boolean denied) {
		((Activity) context).getPreferences(Context.MODE_PRIVATE).edit().putBoolean("LOCATION_PERMISSIONS_DENIED", denied).apply();
	}

	public static void saveBackgroundLocationPermissionsDenied(Context context, boolean denied) {
		((Activity) context).getPreferences(Context.MODE_PRIVATE).edit()
				.putBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", denied).apply();
	}

	/**
	 * Only ever sets the flag to true.
	 */
	public static void saveNotificationPermissionsDenied(Activity activity) {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("NOTIFICATION_PERMISSIONS_DENIED", true).apply();
	}

	/**
	 * Asks the store for the app's update info and, when an update can be had as an immediate one,
	 * starts that flow; MainActivity hears its result under request code 11111.
	 */
	public static void shouldForceUpdate(boolean isMultiProperty) {
		MainActivity activity = MainActivity.mainActivityInstance;
		AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
		manager.getAppUpdateInfo().addOnSuccessListener(info -> {
			// Both tests are needed: an update may be available but allowed only as a flexible
			// one, and then nothing starts.
			if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
				try {
					manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 11111);
				} catch (IntentSender.SendIntentException e) {
				}
			}
		});
	}

	/**
	 * There is no survey service here, so no survey is shown.
	 */
	public static void showSurvey(int surveyType, String surveyLink) {
	}

	public static boolean hasSettingsScreen() {
		// A missing property, or any value other than "true" with case ignored, gives false.
		return Boolean.parseBoolean(getProperties().getProperty("HasSettingsScreen"));
	}

	/**
	 * Returns true on the first widget placed on HomeScreen; a null widget list counts as none.
	 */
	public static boolean isWidgetLayout(Context context) {
		List<Widget> widgets = SingleAppConfig.getInstance().getWidgets();
		if (widgets != null) {
			for (Widget widget : widgets) {
				if (widget.DisplayLocation() == WidgetDisplayLocation.HomeScreen) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A gated item asks a guest who is not logged in to log in first; true when it did.
	 */
	public static boolean checkGatedTile(MainActivity activity, MenuItem item) {
		// An ungated item, or a logged-in member, returns false at once and opens nothing here.
		if (!item.getIsGated() || isLogin(activity)) {
			return false;
		}
		activity.startFragment(new LoginFragment(), "Login", null, null, null);
		return true;
	}

	/**
	 * The background of the screen from the app's screen settings (the screen's own image when its
	 * settings are active, else the home screen image, else the palm trees); never null.
	 */
	public static ScreenConfig applyScreenSettings(MainActivity activity, RelativeLayout layout, String screenName) {
		ScreenConfig config = SingleAppConfig.getInstance().getScreenConfig();
		String url = "";
		if (config != null && config.getHasHomescreenBackgroundImage() && config.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
			url = config.getHomeScreenBackgroundImageUrl();
		}
		List<Screen> screens = SingleAppConfig.getInstance().getScreens();
		if (screens != null) {
			for (Screen screen : screens) {
				Screen.ConfigDetails details = screen.getScreenConfigDetails();
				// The first active entry for this fragment name decides and overrides the home
				// image. An active entry without an https image sets url to "", which gives the
				// palm trees.
				if (screenName.equals(screen.getAndroidFragment()) && details != null && details.getIsActive()) {
					url = details.getHasImageBackground() && details.getImageBackgroundUrl().startsWith("https://")
							? details.getImageBackgroundUrl() : "";
					break;
				}
			}
		}
		// A null layout skips drawing and only the config is returned. When there is a url the
		// image loads asynchronously, so the old background shows until it arrives.
		if (layout != null) {
			if (url.length() > 0) {
				BackgroundImageOptions options = new BackgroundImageOptions();
				options.setBackgroundImageUrl(url);
				options.setBackgroundImageOpacity(1.0);
				ImageUtils.LoadBackgroundImageFromUrl(activity, layout, options);
			} else {
				layout.setBackgroundResource(R.drawable.bg_palm_trees);
			}
		}
		return config != null ? config : new ScreenConfig();
	}

	public static void hideSoftInput(Activity activity) {
		// The decor view supplies the window's token, so the keyboard hides whichever view has
		// focus.
		hideSoftInput(activity, activity.getWindow().getDecorView());
	}

	public static void hideSoftInput(Activity activity, View view) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean validEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static void goToWebsite(Context context, String url) {
		// With no app to open the URL, startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isEmulator() {
		// True if any one of these five name checks matches.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.startsWith("sdk");
	}

	public static int dpToPixels(Context context, int dp) {
		// Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int calculateHeightPercentageOfScreen(MainActivity activity, int percentage) {
		// Multiplying first keeps integer precision, and the division truncates: 30 percent of
		// 2340 px is 702, and of 2341 px, 702.3 becomes 702.
		return activity.getResources().getDisplayMetrics().heightPixels * percentage / 100;
	}

	public static Boolean isSmallHeightScreenPx(MainActivity activity) {
		// Counts raw pixels, not dp, so screens of the same physical size can fall on either side
		// at different densities.
		return activity.getResources().getDisplayMetrics().heightPixels < 1600;
	}

	public static Boolean isSmallWidthScreen(MainActivity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// This is the width in dp: 1080 px at density 3 is 360 dp and not small, while 1080 px at
		// 3.5 is about 308.6 dp and small.
		return metrics.widthPixels / metrics.density < 360;
	}

	/**
	 * Saves what the window shows to the pictures.
	 */
	public static void takeScreenshot(MainActivity activity) {
		View view = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the view's current size, so a view with 0 width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "check-in", null);
	}

	/**
	 * Hands this device's registration id and token to the hotel's web pages.
	 */
	public static void setDeviceIdCookies(WebView webView) {
		Context context = webView.getContext();
		Uri api = Uri.parse(getProperties().getProperty("ApiBaseUrl"));
		String site = api.getScheme() + "://" + api.getAuthority();
		CookieManager cookies = CookieManager.getInstance();
		// Missing values give cookies with empty values, such as "deviceId=".
		cookies.setCookie(site, "deviceId=" + getSharePersistent(context, "registration_id"));
		cookies.setCookie(site, "deviceToken=" + getSharePersistent(context, "DEVICE_TOKEN"));
	}

	public static String getCurrencySymbol(String currencyCode) {
		// Currency.getInstance throws IllegalArgumentException for a code outside ISO 4217 and
		// NullPointerException for null. The symbol follows the default locale, so "USD" may read
		// "$" or "US$".
		return Currency.getInstance(currencyCode).getSymbol();
	}
}
