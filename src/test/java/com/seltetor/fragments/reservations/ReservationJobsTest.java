/*
 * Robolectric tests of the reservation lookup and the routes that need it. They cover refusal
 * messages, a successful lookup, restoring and picking saved lookups, each target screen after a
 * lookup, a reservation whose status is removed, a shared digital key code, and the folio. view
 * and text read from the current screen fragment, and message runs an action and then closes the
 * alert it raises. sharedCode calls the key APIs directly while the stored DEVICE_TOKEN is
 * swapped, so the calls act as a second phone; answer turns a callback into a blocking return.
 */
package com.seltetor.fragments.reservations;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.stubs.HotelApiServer;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {
	/**
	 * Set by each test before any helper that reads the screen runs.
	 */
	private App app;

	private View view(int id) {
		return app.screen().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void fill(String lastName, String confirmationNumber) {
		((TextView) view(R.id.last_name)).setText(lastName);
		((TextView) view(R.id.confirmation_number)).setText(confirmationNumber);
	}

	private void lookUp(String lastName, String confirmationNumber, String screen) {
		fill(lastName, confirmationNumber);
		// A successful lookup is expected to navigate to the given screen.
		app.opens(confirmationNumber, screen, () -> view(R.id.continue_button).performClick());
	}

	private String refused(String lastName, String confirmationNumber) {
		fill(lastName, confirmationNumber);
		// A refused lookup is expected to raise a dialog and stay on the form.
		return message(() -> view(R.id.continue_button).performClick());
	}

	/** The message of the dialog that the action brings up, closed with its positive button. */
	public static String message(Runnable action) {
		action.run();
		// dialog() is asked again on each use. It gives null unless the latest dialog is a showing
		// AlertDialog and not a progress dialog.
		waitFor(() -> dialog() != null);
		String message = shadowOf(dialog()).getMessage().toString();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the effects of the button click run before the caller continues.
		ShadowLooper.idleMainLooper();
		return message;
	}

	private static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
	}

	/**
	 * Grants the three Bluetooth permissions and turns the default adapter on. The digital-key
	 * tests call this before starting the app.
	 */
	private static void bluetooth() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@Test
	public void lookUpOpensTheReservationOrSaysWhyNot() {
		app = App.start();
		app.navigate("/reservations", "ReservationFragment");
		String required = "Please enter your last name and confirmation number.";
		// A last name of only spaces counts as missing.
		assertEquals(required, refused(" ", "HV1001"));
		assertEquals(required, refused("Marlow", ""));
		assertEquals("No reservation matches this last name and confirmation number.", refused("Marlow", "HV1002"));
		assertEquals("This reservation can only be viewed at the front desk.", refused("Okafor", "HV3003"));

		// Lower-case input still finds the reservation, and the detail screen shows the number in
		// upper case.
		lookUp("marlow", "hv1001", "ReservationDetailFragment");
		app.shows("Ada Marlow");
		assertTrue(text(R.id.reservation_detail_text).contains("HV1001"));
		app.shows("Managing reservation HV1001");
	}

	@Test
	public void savedLookUpIsRestoredAndPreviousOnesCanBePicked() {
		app = App.start();
		app.navigate("/reservations", "ReservationFragment");
		assertEquals("No previous reservations", message(() -> view(R.id.previous_lookups_link).performClick()));
		lookUp("Marlow", "HV1001", "ReservationDetailFragment");
		app.opens("change", "ReservationFragment", () -> view(R.id.change_reservation).performClick());
		lookUp("Marlow", "HV2002", "ReservationDetailFragment");

		app.navigate("/home-single", "HomeFragment");
		// Once a lookup is saved, the reservations route goes straight to the detail screen, and
		// it shows the latest lookup.
		app.navigate("/reservations", "ReservationDetailFragment");
		assertTrue(text(R.id.reservation_detail_text).contains("HV2002"));
		((TextView) view(R.id.reservation_detail_name)).setText("");
		view(R.id.refresh_reservation_text).performClick();
		app.shows("Ada Marlow");

		app.opens("change", "ReservationFragment", () -> view(R.id.change_reservation).performClick());
		// The change button opens an empty form.
		assertEquals("", text(R.id.last_name));
		view(R.id.previous_lookups_link).performClick();
		ListView list = (ListView) view(R.id.previous_lookups_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The two saved lookups are listed, and position 0 holds the first one. Picking it hides
		// the list and fills the form.
		list.performItemClick(null, 0, 0);
		assertEquals(View.GONE, view(R.id.previous_lookups_holder).getVisibility());
		assertEquals("HV1001", text(R.id.confirmation_number));
		app.opens("continue", "ReservationDetailFragment", () -> view(R.id.continue_button).performClick());

		ReservationLookupData past = Utils.GetExistingReservationLookup(app.activity());
		// A departure date already in the past is saved. The route then shows an empty form, so a
		// finished stay is not restored.
		past.setDepartureDate("01/02/20");
		Utils.saveReservationLookup(app.activity(), past);
		app.navigate("/home-single", "HomeFragment");
		app.navigate("/reservations", "ReservationFragment");
		assertEquals("", text(R.id.last_name));
	}

	@Test
	public void afterLookUpEachTargetOpensItsScreen() {
		bluetooth();
		app = App.start();
		// Each row holds a route, the screen expected after a lookup, and the refusal message for
		// the second reservation, or null where that route accepts it.
		String[][] targets = {{"/tracncare", "TracNCareFragment", "The concierge is available for current reservations only."},
				{"/concierge", "ConciergeFragment", null},
				{"/book-services", "CustomPageLinkFragment", "Services can be added to current reservations only."},
				{"/digitalKey", "DigitalKeyDisclaimerFragment", null}, {"/welcomepacket", "CustomPageLinkFragment", null}};
		for (String[] target : targets) {
			// Clearing the lookup first makes every route show the form instead of reusing the
			// last lookup.
			Utils.clearReservationLookup(app.activity());
			app.navigate(target[0], "ReservationFragment");
			if (target[2] != null) {
				assertEquals(target[2], refused("Marlow", "HV2002"));
			}
			lookUp("Marlow", "HV1001", target[1]);
		}
		// The last row leaves the welcome page open. Its URL must carry the hotel, confirmation
		// number, last name and device type as query parameters.
		WebView packet = (WebView) view(R.id.webview);
		waitFor(() -> shadowOf(packet).getLastLoadedUrl() != null);
		assertTrue(shadowOf(packet).getLastLoadedUrl().contains("/web/welcome?hotel=harbour&confirmationnumber=HV1001&lastname=Marlow&deviceType=android"));

		Utils.clearReservationLookup(app.activity());
		String day = new SimpleDateFormat("EEE / MMM dd, yyyy").format(new Date());
		// An item is saved under today's date label, so the builder opens with a row.
		ItineraryListManager.getManager().saveListingItem(app.activity(), day, new Gson().fromJson("{name:'Lighthouse Museum'}", ItineraryItem.class));
		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		ListView list = (ListView) view(R.id.list);
		// The adapter builds row 0 directly, and its concierge button is clicked. Without a
		// lookup, this leads to the lookup form first.
		app.opens("concierge", "ReservationFragment", () -> list.getAdapter().getView(0, null, list).findViewById(R.id.email_list_concierge).performClick());
		lookUp("Marlow", "HV1001", "ItineraryConciergeFragment");
	}

	@Test
	public void aReservationWithoutStatusIsRefusedForStayServices() {
		app = App.start();
		// Edits the stub server's data through reflection, removing the status of the first
		// reservation of the first hotel.
		JsonObject data = ReflectionHelpers.getStaticField(HotelApiServer.class, "data");
		data.getAsJsonArray("hotels").get(0).getAsJsonObject().getAsJsonArray("reservations").get(0).getAsJsonObject().remove("reservationStatus");
		try {
			for (String target : new String[] {"/tracncare", "/concierge", "/welcomepacket"}) {
				Utils.clearReservationLookup(app.activity());
				app.navigate(target, "ReservationFragment");
				// Every stay-service route gives the same message for a reservation with no
				// status.
				assertEquals("The concierge is available for current reservations only.", refused("Marlow", "HV1001"));
			}
		} finally {
			// The stub server is stopped even when an assertion fails.
			HotelApiServer.stop();
		}
	}

	@Test
	public void sharedKeyCodeIsAcceptedOrRefused() {
		bluetooth();
		app = App.start();
		app.navigate("/digitalKey", "ReservationFragment");
		((TextView) view(R.id.digital_key_code)).setText("NOPE42");
		assertEquals("This access code is not valid.", message(() -> view(R.id.digital_key_load_code).performClick()));

		String code = sharedCode();
		((TextView) view(R.id.digital_key_code)).setText(code);
		app.opens(code, "DigitalKeySuccessFragment", () -> view(R.id.digital_key_load_code).performClick());
		// Loading a valid code saves a lookup for the reservation that shared it.
		assertEquals("HV1001", Utils.GetExistingReservationLookup(app.activity()).getConfirmationNumber());
	}

	/** The code that the guest who holds the key of HV1001 on another phone shares. */
	private String sharedCode() {
		Context context = app.activity();
		// Keeps this phone's token so it can be put back at the end.
		String phone = Utils.getSharePersistent(context, "DEVICE_TOKEN");
		DeviceToken holder = answer(c -> new DeviceTokenAPI(context).deviceToken(c, null, null));
		// With the new token stored, the key API calls below act as the phone that holds the key.
		Utils.saveSharePersistent(context, "DEVICE_TOKEN", holder.getDeviceToken());
		DigitalKeysAPI api = new DigitalKeysAPI(context);
		answer(c -> api.sendDeviceValidation("HV1001", "Marlow", "Sms", 1, "", "", c));
		List<JsonObject> texts = HotelApiServer.outbox("sms");
		// Takes the newest SMS in the outbox and keeps only its digits, which form the validation
		// code.
		String validation = texts.get(texts.size() - 1).get("text").getAsString().replaceAll("\\D", "");
		answer(c -> api.confirmDeviceValidation("HV1001", validation, "", "", c));
		DigitalKeyRequestAccessResponse shared = answer(c -> api.getAccessCode("HV1001", "Marlow", c));
		// Restores this phone's token, so the screen that loads the code acts as the other phone.
		Utils.saveSharePersistent(context, "DEVICE_TOKEN", phone);
		return shared.getAccessCode();
	}

	@SuppressWarnings("unchecked")
	private static <T> T answer(Consumer<HttpCallback> call) {
		Object[] answer = new Object[1];
		call.accept(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				answer[0] = result.getObj();
			}
		});
		waitFor(() -> answer[0] != null);
		return (T) answer[0];
	}

	@Test
	public void folioShowsChargesWithTotalsOrSaysThereAreNone() {
		app = App.start();
		app.navigate("/book-services", "ReservationFragment");
		lookUp("Marlow", "HV1001", "CustomPageLinkFragment");
		// Sets the currency so that the amounts are formatted with the pound sign.
		ReflectionHelpers.setField(SingleAppConfig.getInstance(), "currency", "GBP");
		openFolio();
		ListView list = (ListView) view(R.id.folioCharges_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("£473.50", text(R.id.folio_charges_subtotal_charged_content));
		assertEquals("£289.00", text(R.id.folio_charges_subtotal_paid_content));
		// Each charge row's second text shows both the amount charged and the amount paid.
		assertTrue(App.texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).get(1).matches("Charged £[\\d.]+, paid £[\\d.]+"));

		Utils.clearReservationLookup(app.activity());
		app.navigate("/welcomepacket", "ReservationFragment");
		lookUp("Marlow", "HV2002", "CustomPageLinkFragment");
		openFolio();
		// The empty action only collects the dialog openFolio already raised. Closing it returns
		// to the web page screen.
		assertEquals("No charges for reservation", message(() -> {}));
		waitFor(() -> app.screen() instanceof CustomPageLinkFragment);
	}

	/** The web page opens the folio link. */
	private void openFolio() {
		WebView web = (WebView) view(R.id.webview);
		// A main-frame GET request with a gesture to the API base URL plus /folioCharges, as if
		// the page's folio link had been followed.
		WebResourceRequest request = new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(Utils.getProperties().getProperty("ApiBaseUrl") + "/folioCharges");
			}

			public boolean isForMainFrame() {
				return true;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return true;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Map.of();
			}
		};
		// Calls the WebView's client directly, just as the WebView would when it checks whether to
		// take over a navigation.
		app.opens("folio", "FolioChargesListFragment", () -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
	}
}
