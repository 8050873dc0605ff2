/*
 * Digital key tests, plus static helpers that other test classes import. All helpers act on the
 * static app, which onAnotherPhone swaps for a second, clean app while it runs steps. The flows
 * are: validating the phone by text or e-mail, a reservation with no room or phone, and sharing a
 * key with another phone that the holder then revokes. setUp grants the location and Bluetooth
 * permissions, turns Bluetooth on and starts a fresh app before each test.
 */
package com.seltetor.fragments.digitalKey;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.stubs.HotelApiServer;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DigitalKeyJobsTest {
	/**
	 * Static and public so the helpers and other test classes can read it and set it.
	 */
	public static App app;

	/** A clean install on a phone with Bluetooth on, against a server with no keys given yet. */
	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter.getDefaultAdapter().enable();
		HotelApiServer.stop();
		app = App.start();
	}

	/**
	 * Searches the whole activity, so ids inside dialogs' host views and child fragments are found
	 * too.
	 */
	public static View view(int id) {
		return app.activity().findViewById(id);
	}

	public static void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/**
	 * Expects the click to bring up the named screen.
	 */
	public static void click(int id, String screen) {
		app.opens("click", screen, () -> view(id).performClick());
	}

	/** The message dialog that the click brings up (not the progress dialog). */
	public static AlertDialog dialog(Runnable go) {
		// Resetting first keeps a dialog from an earlier step from being returned.
		ShadowAlertDialog.reset();
		go.run();
		// Progress dialogs are AlertDialogs too, so they are excluded; the wait ends only when a
		// message dialog is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String prompt(int id) {
		return shadowOf(dialog(() -> view(id).performClick())).getMessage().toString();
	}

	/**
	 * The newest message of that kind. With an empty outbox, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public static JsonObject sent(String kind) {
		List<JsonObject> sent = HotelApiServer.outbox(kind);
		return sent.get(sent.size() - 1);
	}

	private static void lookUp(String confirmationNumber, String screen) {
		app.navigate("/digitalKey", "ReservationFragment");
		type(R.id.last_name, "Marlow");
		type(R.id.confirmation_number, confirmationNumber);
		click(R.id.continue_button, screen);
	}

	private static void confirm(String kind) {
		// Types only the digits of the newest message of that kind; for example "Code: 12 34"
		// becomes "1234".
		type(R.id.enter_confirmation_code, sent(kind).get("text").getAsString().replaceAll("\\D", ""));
	}

	@Test
	public void phoneValidatesByTextOrEmailThenShowsHelpAndTheKey() {
		// The confirmation number is typed in lower case and still accepted.
		lookUp("hv1001", "DigitalKeyDisclaimerFragment");
		click(R.id.digital_key_disclaimer_sms, "DigitalKeyConfirmationFragment");
		assertEquals("+1 207 555 0101", sent("sms").get("to").getAsString());
		type(R.id.enter_confirmation_code, "1234567");
		assertEquals("The validation code is not correct.", prompt(R.id.digital_key_confirm_continue_button));
		// Asking again sends a second text, so the outbox holds two.
		assertEquals("A new validation code was sent.", prompt(R.id.digital_key_confirm_sendAgain_button));
		assertEquals(2, HotelApiServer.outbox("sms").size());

		click(R.id.digital_key_confirm_changeMethod_button, "DigitalKeyDisclaimerFragment");
		click(R.id.digital_key_disclaimer_email, "DigitalKeyConfirmationFragment");
		assertEquals("ada.marlow@mail.example", sent("email").get("to").getAsString());
		// The code texted earlier is refused after switching to e-mail; only the e-mailed one
		// passes.
		confirm("sms");
		assertEquals("The validation code is not correct.", prompt(R.id.digital_key_confirm_continue_button));
		confirm("email");
		click(R.id.digital_key_confirm_continue_button, "DigitalKeyUnlockHelpFragment");
		((CheckBox) view(R.id.digital_key_help_skip)).setChecked(true);
		click(R.id.digital_key_help_continue, "DigitalKeySuccessFragment");
		app.shows("Your key is ready");
		// the saved look-up opens the key again, now without the help
		app.navigate("/digitalKey", "DigitalKeySuccessFragment");
	}

	@Test
	public void reservationWithoutRoomOrPhoneSendsByEmailOnlyAndOffersACall() {
		lookUp("HV2002", "DigitalKeyDisclaimerFragment");
		// This reservation has no phone, so the text option and the change-method button are
		// hidden.
		assertEquals(View.GONE, view(R.id.digital_key_disclaimer_sms).getVisibility());
		click(R.id.digital_key_disclaimer_email, "DigitalKeyConfirmationFragment");
		assertEquals(View.GONE, view(R.id.digital_key_confirm_changeMethod_button).getVisibility());
		confirm("email");
		AlertDialog noRoom = dialog(() -> view(R.id.digital_key_confirm_continue_button).performClick());
		// With no room assigned, continuing shows a dialog ending in the hotel's number; its
		// positive button dials it.
		assertTrue(shadowOf(noRoom).getMessage().toString().endsWith("+1 207 555 0142"));
		app.opens("call", Intent.ACTION_DIAL, () -> noRoom.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void holderSharesTheKeyAnotherPhoneAsksAndLoadsItThenTheHolderRevokesIt() {
		lookUp("HV1001", "DigitalKeyDisclaimerFragment");
		click(R.id.digital_key_disclaimer_email, "DigitalKeyConfirmationFragment");
		String code = validateAndShareKey();
		// The other phone asks for access, is refused with an empty name or a wrong code, and
		// loads the key with the shared code. It may not share the key itself. Back on the
		// holder's phone, its key is revoked.
		revoke(onAnotherPhone(() -> {
			lookUp("HV1001", "DigitalKeyRequestAccessFragment");
			assertEquals("Please enter a value in the name field", prompt(R.id.key_request_button));
			type(R.id.enter_name_text, "Tom Marlow");
			assertEquals("Your request was sent to the guest who holds the key.", prompt(R.id.key_request_button));
			assertEquals("Tom Marlow asks you to share your room key.", sent("email").get("text").getAsString());
			assertEquals("Please enter a value in the code field", prompt(R.id.key_load_button));
			type(R.id.enter_code_text, code + "X");
			assertEquals("This access code is not valid.", prompt(R.id.key_load_button));
			type(R.id.enter_code_text, code);
			click(R.id.key_load_button, "DigitalKeySuccessFragment");
			click(R.id.digital_key_success_add, "DigitalKeyAddFragment");
			assertEquals("Only the guest who holds the key of this reservation may do this.", prompt(R.id.digital_key_add_share));
		}));
	}

	/** With the hotel looking keys up by e-mail, the saved look-up holds no confirmation number. */
	@Test
	public void afterAnEmailLookUpTheHolderSharesTheKeyAndRevokesIt() {
		// Setting the private config flag makes the key link open the e-mail look-up.
		ReflectionHelpers.setField(SingleAppConfig.getInstance().getDigitalKeyConfig(), "lookupKeyByEmail", true);
		app.navigate("/digitalKey", "DigitalKeyEmailLookupFragment");
		type(R.id.digital_key_email_field, "ada.marlow@mail.example");
		click(R.id.digital_key_email_continue, "DigitalKeyConfirmationFragment");
		String code = validateAndShareKey();
		revoke(onAnotherPhone(() -> {
			// The other phone has no saved look-up, so it opens the access request screen directly
			// and only enters the code.
			app.navigate("/digitalKeyRequestAccess", "DigitalKeyRequestAccessFragment");
			type(R.id.enter_code_text, code);
			click(R.id.key_load_button, "DigitalKeySuccessFragment");
		}));
	}

	/** Enters the e-mailed code, passes the help and shares the key; the access code that the share text ends with. */
	private static String validateAndShareKey() {
		confirm("email");
		click(R.id.digital_key_confirm_continue_button, "DigitalKeyUnlockHelpFragment");
		click(R.id.digital_key_help_continue, "DigitalKeySuccessFragment");
		click(R.id.digital_key_success_add, "DigitalKeyAddFragment");
		view(R.id.digital_key_add_share).performClick();
		// Sharing starts a chooser activity; the share text is read from the intent it wraps.
		waitFor(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
		String text = ((Intent) shadowOf(app.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		waitFor(() -> app.screen() instanceof DigitalKeyAddSuccessFragment);
		// The access code is the last space-separated word; for "Use code 7K2Q" it is "7K2Q".
		return text.substring(text.lastIndexOf(' ') + 1);
	}

	/** Runs the steps on another phone (a clean install), then returns to the holder's; that phone's device token. */
	private static String onAnotherPhone(Runnable steps) {
		App holder = app;
		// The holder's token is read while its activity is still running, and restored before the
		// holder resumes.
		String holderToken = Utils.getSharePersistent(app.activity(), "DEVICE_TOKEN");
		holder.controller.pause().stop();
		ReservationLookupData holderLookup = Utils.GetExistingReservationLookup(holder.activity());
		// Clearing the look-up and the token makes the next App.start behave as a clean install.
		Utils.clearReservationLookup(holder.activity());
		Utils.saveSharePersistent(RuntimeEnvironment.getApplication(), "DEVICE_TOKEN", "");
		app = App.start();
		steps.run();
		String guestToken = Utils.getSharePersistent(app.activity(), "DEVICE_TOKEN");
		// The guest token is read before the other app is stopped, so the holder's token, restored
		// next, does not replace it.
		app.controller.pause().stop();
		Utils.saveSharePersistent(RuntimeEnvironment.getApplication(), "DEVICE_TOKEN", holderToken);
		Utils.saveReservationLookup(holder.activity(), holderLookup);
		app = holder;
		// State is restored first, so the holder's app resumes with its own token and look-up.
		holder.controller.restart().resume();
		return guestToken;
	}

	/** From the share's success screen the holder revokes the other phone's key, the only one there. */
	private static void revoke(String guestToken) {
		click(R.id.digital_key_add_success_revoke_button, "DigitalKeyRevokeFragment");
		ListView list = (ListView) view(R.id.digital_key_revoke_keys_list);
		// Only the other phone's key is listed, so exactly one row is expected.
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Key on device " + guestToken, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		AlertDialog none = dialog(() -> row.findViewById(R.id.revoke_key).performClick());
		// Revoking it leaves no others, and confirming returns to the key screen.
		app.opens("ok", "DigitalKeySuccessFragment", () -> none.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		app.shows("There are no other keys to revoke.");
	}
}
