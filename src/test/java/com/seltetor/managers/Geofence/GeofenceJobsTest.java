/*
 * Drives the app's geofencing end to end under Robolectric, watching it only through the messages
 * it sends to the stub hotel server for this phone's device token. Each test logs in through the
 * real login screen with a chosen set of location permissions. Region transitions are simulated by
 * building the extras a geofencing broadcast carries and sending them through the manager's own
 * pending intent. The resulting service intent is then handed to a service built by hand, and
 * location fixes are pushed into that service's private callbacks by reflection. Permission
 * prompts are driven by clicking dialog buttons and answering onRequestPermissionsResult directly.
 * Every wait idles the main looper in steps and fails after about ten seconds.
 */
package com.seltetor.managers.Geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.stubs.HotelApiServer;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {
	/**
	 * The Robolectric application, whose shadow holds the granted permissions and the queue of
	 * started services that the tests read.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; tests use its controller to pause and resume the activity.
	 */
	private App app;

	private MainActivity start(String... granted) {
		// Permissions are granted before App.start so that the first geofence setup already sees
		// them.
		shadowOf(context).grantPermissions(granted);
		app = App.start();
		// Clearing the "alert displayed" flag lets the location prompt show again in every test.
		GeofenceManager.getInstance(app.activity()).setGeofenceAlertDisplayed(false);
		app.navigate("/login", "LoginFragment");
		((EditText) app.activity().findViewById(R.id.login_user_name)).setText("ada.marlow");
		((EditText) app.activity().findViewById(R.id.login_password)).setText("harbour-2041");
		// Returns right after the click without waiting for login to finish, so callers wait on
		// server messages instead.
		app.activity().findViewById(R.id.login_submit).performClick();
		return app.activity();
	}

	/** What this phone sent of one kind, each message as the values of these fields. */
	private List<String> sent(String kind, String... fields) {
		// Only messages carrying this phone's DEVICE_TOKEN are kept, so messages other devices
		// left in the shared outbox are excluded.
		String device = Utils.getSharePersistent(context, "DEVICE_TOKEN");
		// The listed fields are joined with single spaces in the given order; for example, fields
		// "regionId", "event" on a message for region 100 entering give "100 Enter". With no
		// fields, each message becomes an empty string, which callers use just to count messages.
		// A message lacking a listed field makes the stream throw.
		return HotelApiServer.outbox(kind).stream().filter(m -> m.get("device").getAsString().equals(device)).map(m -> {
			StringBuilder s = new StringBuilder();
			for (String f : fields) {
				s.append(s.length() > 0 ? " " : "").append(m.get(f).getAsString());
			}
			return s.toString();
		}).collect(Collectors.toList());
	}

	private void waitSent(String kind, String text, String... fields) {
		// The match is on the whole joined string, so the text must list exactly the values of the
		// given fields.
		waitFor(() -> sent(kind, fields).contains(text));
	}

	/** Waits until the geofence config has been asked for and handled this many times. */
	private void configCalls(int times) {
		// Counts only exact "Android GeofenceConfigCall" steps and waits for an exact count, so if
		// more calls have already happened the wait fails. Idling the main looper afterwards runs
		// UI work posted after the answer, such as showing the prompt, before the caller asserts.
		waitFor(() -> sent("geofence/log", "step").stream().filter("Android GeofenceConfigCall"::equals).count() == times);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play services' broadcast of a transition of region 100 (or of an error), through the manager's pending intent. */
	private Intent transition(MainActivity activity, int type, int error) throws Exception {
		// Region 100 is written to a Parcel, and its marshalled bytes go into a list under the
		// geofence_list extra, the form the broadcast carries.
		Parcel parcel = Parcel.obtain();
		((Parcelable) new Geofence.Builder().setRequestId("100").setCircularRegion(43.6591, -70.2568, 800)
				.setTransitionTypes(3).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
		// Tests pass -1 as the error code for a normal transition; 1000 makes the service log an
		// error instead.
		Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
				.putExtra("gms_error_code", error)
				.putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(parcel.marshall())));
		// Sending through the manager's pending intent makes the app start its service;
		// Robolectric only records that start, so the intent is taken from the shadow queue and
		// returned for a hand-built service.
		GeofenceManager.getInstance(activity).getPendingIntent().send(activity, 0, event);
		// getNextStartedService removes the intent from the queue, so the next transition waits
		// for a fresh one.
		waitFor(() -> shadowOf(context).peekNextStartedService() != null);
		return shadowOf(context).getNextStartedService();
	}

	/** Play services' answer to a location request: a fix given to the service's callback. */
	private static void fix(GeofenceService service, String callback, double lat, double lng) throws Exception {
		// callback is the name of a private field in GeofenceService; if that field is renamed,
		// this throws NoSuchFieldException.
		Field field = GeofenceService.class.getDeclaredField(callback);
		field.setAccessible(true);
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		((LocationCallback) field.get(service)).onLocationResult(LocationResult.create(List.of(location)));
	}

	private static void click(DialogInterface dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling runs what the click posted to the main looper, such as a dismissal or the next
		// dialog, before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginSetsUpTheClubRegionsAndLogoutRemovesThem() {
		MainActivity activity = start(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		// Only region 100 appears in the monitored ids, while both 100 and 101 are stored.
		waitSent("geofence/log", "Android SetUpGeofenceRegions Monitored RegionIds:100", "step", "data");
		// The add is expected to report failure in this environment, yet the regions are still
		// saved.
		waitSent("geofence/log", "Android AddGeofences Failure", "step");
		assertEquals(List.of(100, 101), GeofenceUtils.getGeofenceRegions(activity).stream().map(r -> r.getId()).collect(Collectors.toList()));

		// Baseline count, so that exactly one further removal can be detected after the session
		// expires.
		long removed = sent("geofence/log", "step").stream().filter("Android RemoveMonitoredGeofenceRegions"::equals).count();
		// An expiration in the past followed by pause and resume ends the member session, which
		// must remove the monitored regions once more.
		Utils.saveSharePersistent(activity, "MEMBER_AUTH_TOKEN_EXPIRATION", "2001-02-03T04:05:06");
		app.controller.pause().resume();
		waitFor(() -> sent("geofence/log", "step").stream().filter("Android RemoveMonitoredGeofenceRegions"::equals).count() == removed + 1);
		App.settle();
		// The geofence config was fetched exactly once over the whole test, so the logout does not
		// fetch it again.
		configCalls(1);
	}

	@Test
	public void enterAndExitAreHandledAndRecorded() throws Exception {
		MainActivity activity = start(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		waitSent("geofence/log", "Android SetUpGeofenceRegions", "step");
		GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
		// Start id 1; the service must go to the foreground on the geofence notification channel.
		service.onStartCommand(transition(activity, Geofence.GEOFENCE_TRANSITION_ENTER, -1), 0, 1);
		assertEquals(GeofenceService.GEOFENCE_NOTIFICATION_CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());
		waitSent("geofence/region", "100 Enter", "regionId", "event");
		waitSent("geofence/log", "Android SaveMasterRegion Success", "step");
		// A fix close to region 100's centre leads to a "101 Enter" report, so after the master
		// region is entered the service checks the inner region against a requested location.
		fix(service, "locationCallback", 43.6593, -70.2571);
		waitSent("geofence/region", "101 Enter", "regionId", "event");

		// An exit with start id 2 must end with the service stopping itself under that same id.
		service.onStartCommand(transition(activity, Geofence.GEOFENCE_TRANSITION_EXIT, -1), 0, 2);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(sent("geofence/region", "regionId", "event").contains("100 Exit"));
		assertEquals(2, shadowOf(service).getStopSelfId());

		// With a non -1 error code only an error is logged, so the region messages stay at three:
		// 100 Enter, 101 Enter and 100 Exit.
		service.onStartCommand(transition(activity, Geofence.GEOFENCE_TRANSITION_ENTER, 1000), 0, 3);
		waitSent("geofence/log", "Android GeofencingEvent Error", "step");
		assertEquals(3, sent("geofence/region").size());
	}

	@Test
	public void promptsExplainThenAskThenTheAreaIsChecked() throws Exception {
		// With no permissions granted, the explaining prompt must appear.
		MainActivity activity = start();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("geofence_location_prompt") != null);
		DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("geofence_location_prompt");
		assertEquals(activity.getString(R.string.geofence_location_text), shadowOf((AlertDialog) prompt.getDialog()).getMessage());
		// The positive button requests fine location under request code 4 and stores today's date
		// in US MM/dd/yyyy form, the same key and format the next test back-dates.
		click(prompt.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()),
				activity.getPreferences(Context.MODE_PRIVATE).getString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", ""));

		shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(4, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
		// Answering the request as granted reports AuthorizedWhenInUse; the next dialog's positive
		// button then asks for background location under code 5.
		waitSent("geofence/analytics", "AuthorizedWhenInUse", "permissionLevel");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(context).grantPermissions(ACCESS_BACKGROUND_LOCATION);
		activity.onRequestPermissionsResult(5, new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{PERMISSION_GRANTED});
		waitSent("geofence/analytics", "AuthorizedAlways", "permissionLevel");
		waitSent("geofence/log", "Android SetUpGeofenceRegions", "step");

		// Once both permissions are held, the regions are set up and a one-time club area check
		// service is started with the extra "1".
		Intent check = shadowOf(context).getNextStartedService();
		assertEquals("1", check.getStringExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK));
		GeofenceService service = Robolectric.buildService(GeofenceService.class, check).create().get();
		service.onStartCommand(check, 0, 1);
		// A fix far from the region makes the check stop itself; a later fix near region 100's
		// centre reports a single Enter.
		fix(service, "oneTimeClubAreaCheckCallback", 43.70, -70.30);
		assertTrue("outside the club area the check ends", shadowOf(service).isStoppedBySelf());
		fix(service, "oneTimeClubAreaCheckCallback", 43.6560, -70.2530);
		waitSent("geofence/region", "100 Enter", "regionId", "event");
		assertEquals(1, sent("geofence/region").size());
	}

	@Test
	public void promptsKeepAwayAfterClosingOrDenying() {
		MainActivity activity = start();
		GeofenceManager manager = GeofenceManager.getInstance(activity);
		// Waits for the first config call so the prompt exists before it is cancelled, which
		// counts as closing it.
		configCalls(1);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("geofence_location_prompt")).getDialog().cancel();
		// The closed date is back-dated 25 and then 35 days: the prompt stays hidden at 25 and
		// returns at 35. Each setUpGeofence fetches the config again, giving counts 2 and 3.
		for (int days : new int[]{25, 35}) {
			activity.getPreferences(Context.MODE_PRIVATE).edit().putString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE",
					new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L))).commit();
			manager.setGeofenceAlertDisplayed(false);
			manager.setUpGeofence();
			configCalls(days == 25 ? 2 : 3);
			assertEquals(days == 35, activity.getSupportFragmentManager().findFragmentByTag("geofence_location_prompt") != null);
		}

		GeofenceService check = Robolectric.buildService(GeofenceService.class).create().get();
		// Without background location, the one-time check stops itself at once.
		check.onStartCommand(new Intent().putExtra(GeofenceService.GEOFENCE_ONE_TIME_CLUB_AREA_CHECK, "1"), 0, 1);
		assertTrue("without background location the check ends", shadowOf(check).isStoppedBySelf());

		shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION);
		// With only fine location, setup shows the background dialog; after its negative button,
		// the next setup shows no dialog.
		manager.setUpGeofence();
		configCalls(4);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Reset clears the last recorded dialog, so the assertNull sees only dialogs created
		// afterwards.
		ShadowAlertDialog.reset();
		manager.setUpGeofence();
		configCalls(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A one-element array, because a lambda may only capture effectively final locals.
		int[] asked = {0};
		for (boolean denied : new boolean[]{false, true}) {
			Utils.saveLocationPermissionsDenied(activity, denied);
			// When the denied flag is false, a location_request_alert shows and its positive
			// button runs the callback. When the flag is true, no fragment appears and the
			// callback never runs, so the count ends at 1.
			activity.showRequestLocationDialog(() -> asked[0]++);
			shadowOf(Looper.getMainLooper()).idle();
			LocationRequestFragment request = (LocationRequestFragment) activity.getSupportFragmentManager().findFragmentByTag("location_request_alert");
			assertEquals(denied, request == null);
			if (!denied) {
				assertEquals(activity.getString(R.string.location_request_text), shadowOf((AlertDialog) request.getDialog()).getMessage());
				click(request.getDialog(), DialogInterface.BUTTON_POSITIVE);
			}
		}
		assertEquals(1, asked[0]);
	}
}
