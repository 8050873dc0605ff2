/*
 * Robolectric tests that drive MainActivity through App against the hotel API replacement server
 * and check what a link does beyond opening a screen: the message center and its unread dot, the
 * map marker after the location permission, the share chooser, the call dialog, the multi-property
 * list and the kept device token. Tests share the app's SharedPreferences file, which they write
 * before or during a run. home() skips the welcome screen and waits for the server's config. go()
 * follows a link without waiting and returns the latest dialog. click() presses a dialog button
 * and drains the main looper.
 */
package com.seltetor.fragments;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
	/**
	 * Same preferences file the app reads, so flags such as welcomed and NOTIFICATION can be set
	 * from the test.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SharePersistent", Context.MODE_PRIVATE);
	}

	private static App home() {
		// commit writes synchronously, so the activity sees welcomed as soon as it launches.
		prefs().edit().putBoolean("welcomed", true).commit();
		App app = App.start();
		// A non-empty PROPERTY_PHONE shows the server's property config has been stored; the
		// call-now test needs that number.
		waitFor(() -> app.screen() instanceof HomeFragment && !prefs().getString("PROPERTY_PHONE", "").isEmpty());
		return app;
	}

	/**
	 * Unlike App.navigate there is no wait or assert, so the returned dialog is only meaningful
	 * for links that show one at once.
	 */
	private static AlertDialog go(App app, String link) {
		MenuItem item = new MenuItem();
		item.setLinkTarget(link);
		app.activity().navigate(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the posted work of the click handler, so a started activity can be asserted right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageCenterShowsTheUnreadDotThenTheListAndKeepsItRead() {
		App app = home();
		// The dot view is looked up once and checked again after navigating home, so it must stay
		// the same view in the title bar.
		View dot = app.activity().findViewById(R.id.title_message_center_dot);
		AlertDialog none = go(app, "/message-center");
		assertEquals("No messages to show", shadowOf(none).getMessage().toString());
		// With NOTIFICATION never set, the message center answers with a dialog and the dot stays
		// GONE.
		assertEquals("notifications off: no dot", View.GONE, dot.getVisibility());

		prefs().edit().putBoolean("NOTIFICATION", true).commit();
		// Going home again after turning notifications on is what makes the dot show.
		app.navigate("/home-single", "HomeFragment");
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		app.opens("/message-center", "MessageFragment", () -> app.activity().findViewById(R.id.title_message_center_button).performClick());
		app.shows("Pool closed");
		app.shows("Tap My Key to open your room.");
		// Reloads the manager before checking: two messages from the server, each marked read once
		// the list was shown.
		MessageManager.getManager().loadData(app.activity());
		assertEquals(2, MessageManager.getManager().getMessages().size());
		for (Message message : MessageManager.getManager().getMessages()) {
			assertTrue(message.getTitle(), message.getIsRead());
		}
	}

	@Test
	public void mapShowsThePropertyMarkerOnceLocationIsAllowed() {
		App app = home();
		// The map needs the property loaded first.
		waitFor(() -> app.activity().getPropery() != null);
		app.activity().startPropertyMapFragment();
		waitFor(() -> app.screen() instanceof SupportMapFragment && shadowOf(app.activity()).getLastRequestedPermission() != null);
		TextView map = (TextView) app.screen().getView();
		// Request code 1 is reused below to hand back the result.
		assertEquals(1, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
		assertEquals("no marker before the permission", "", map.getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The grant alone does not answer the request; the result is delivered by calling
		// onRequestPermissionsResult with that code.
		app.activity().onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Marker text is the name and the address, each followed by a newline.
		assertEquals("Harbour View Hotel\n12 Quay Street\n", map.getText().toString());
	}

	@Test
	public void shareOffersTheServersTextForEachApp() {
		App app = home();
		// Four share targets for text/plain ACTION_SEND, so the chooser's initial intents can be
		// keyed by package.
		for (String pkg : new String[] {"com.twitter.android", "com.facebook.katana", "com.android.mms", "com.google.android.gm"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			info.nonLocalizedLabel = pkg;
			shadowOf(app.activity().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		go(app, "/share");
		waitFor(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Harbour View Hotel", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The server's port varies per run, so only the prefix is compared.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Have a look at Harbour View Hotel (App): http://127.0.0.1:"));
		Map<String, String> texts = new HashMap<>();
		for (Parcelable extra : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			Intent intent = (Intent) extra;
			texts.put(intent.getComponent().getPackageName(), intent.getStringExtra(Intent.EXTRA_TEXT));
		}
		assertEquals("At Harbour View Hotel #harbour", texts.get("com.twitter.android"));
		assertEquals("Staying at Harbour View Hotel.", texts.get("com.facebook.katana"));
		assertTrue(texts.get("com.android.mms").startsWith("I'm at Harbour View Hotel, http://127.0.0.1:"));
		// Gmail gets the same text as the chooser's base intent.
		assertEquals(email.getStringExtra(Intent.EXTRA_TEXT), texts.get("com.google.android.gm"));
	}

	@Test
	public void callNowAsksThenDialsTheHotel() {
		App app = home();
		AlertDialog dialog = go(app, "/call-now");
		assertEquals("+1 207 555 0142", shadowOf(dialog).getMessage().toString());
		// Cancel must leave no started activity, hence null.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertNull("cancel does not dial", shadowOf(app.activity()).getNextStartedActivity());

		click(go(app, "/call-now"), AlertDialog.BUTTON_POSITIVE);
		Intent dial = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number keeps its spaces in the tel URI.
		assertEquals("tel:+1 207 555 0142", dial.getDataString());
	}

	@Test
	public void multiPropertyListOpensAPropertysAppOrItsBooking() {
		// Global setting; the finally block restores it and the main client name so later tests
		// start single-property.
		Utils.getProperties().setProperty("IsMultiPropertyMobileApp", "true");
		try {
			App app = App.start();
			assertTrue(app.screen() instanceof MultiHomeFragment);
			ViewGroup list = app.activity().findViewById(R.id.multi_properties);
			waitFor(() -> App.texts(list, new ArrayList<>()).containsAll(List.of("Harbour View Hotel", "Lakeside Lodge")));
			// Second row's book button; the booking URL shows that row is Lakeside Lodge.
			app.opens("book", "MultiWebViewFragment", () -> list.getChildAt(1).findViewById(R.id.multi_property_book).performClick());
			WebView page = app.screen().getView().findViewById(R.id.webview);
			assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/booking?hotel=lakeside"));

			app.activity().popBackStack();
			waitFor(() -> app.screen() instanceof MultiHomeFragment);
			// The list is looked up again because going back rebuilt the view.
			ViewGroup again = app.activity().findViewById(R.id.multi_properties);
			app.opens("choose", "HomeFragment", () -> again.getChildAt(1).findViewById(R.id.multi_property_choose).performClick());
			// Choosing a property switches the app to it, so its name shows in the title bar.
			waitFor(() -> App.texts(app.activity().findViewById(R.id.title_bar), new ArrayList<>()).contains("Lakeside Lodge"));
		} finally {
			Utils.getProperties().setProperty("IsMultiPropertyMobileApp", "false");
			AppConfig.getInstance().setClientName(Utils.getProperties().getProperty("MainClientName"));
		}
	}

	@Test
	public void deviceTokenIsFetchedOnceAndKept() {
		App first = home();
		waitFor(() -> !Utils.getSharePersistent(first.activity(), "DEVICE_TOKEN").isEmpty());
		String token = Utils.getSharePersistent(first.activity(), "DEVICE_TOKEN");
		assertTrue(token, token.startsWith("dev-"));
		// Stopping the first activity lets a second one start fresh in the same process with the
		// same preferences.
		first.controller.pause().stop();

		// Without this, home() could return on the first run's stored phone instead of waiting for
		// the new config.
		prefs().edit().remove("PROPERTY_PHONE").commit();
		App second = home();
		assertEquals(token, Utils.getSharePersistent(second.activity(), "DEVICE_TOKEN"));
	}
}
