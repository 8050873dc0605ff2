/*
 * Concierge tests: a request sent after a reservation look-up, an itinerary e-mailed to the
 * concierge, and the service links of a current stay. The view, typing, click, dialog and outbox
 * helpers come from DigitalKeyJobsTest and act on that class's static app. That is why setUp
 * assigns the new app to both fields. Each test starts from a freshly started app.
 */
package com.seltetor.fragments.concierge;

import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.click;
import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.dialog;
import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.prompt;
import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.sent;
import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.type;
import static com.seltetor.fragments.digitalKey.DigitalKeyJobsTest.view;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.fragments.digitalKey.DigitalKeyJobsTest;
import com.seltetor.stubs.HotelApiServer;
import com.seltetor.widgets.dialogs.Progresser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConciergeJobsTest {
	private App app;

	@Before
	public void setUp() {
		HotelApiServer.stop();
		// Without assigning DigitalKeyJobsTest.app, the imported helpers would work on another
		// test's app.
		app = DigitalKeyJobsTest.app = App.start();
	}

	/**
	 * The linked screen needs a reservation, so it first opens the look-up screen. After continue,
	 * the helper expects the given screen and waits until its loading dialog is gone.
	 */
	private void lookUp(String link, String confirmationNumber, String screen) {
		app.navigate(link, "ReservationFragment");
		type(R.id.last_name, "Marlow");
		type(R.id.confirmation_number, confirmationNumber);
		click(R.id.continue_button, screen);
		waitFor(() -> !Progresser.isProgressDialogShowing());
	}

	@Test
	public void conciergeRequestGoesToTheConciergeThenHome() {
		lookUp("/concierge", "HV1001", "ConciergeFragment");
		// Going to a page and coming back must not add a second child fragment; the count is
		// checked before and after.
		assertEquals(1, app.screen().getChildFragmentManager().getFragments().size());
		app.navigate("/golf", "CustomPageLinkFragment");
		app.opens("back", "ConciergeFragment", () -> app.activity().popBackStack());
		assertEquals(1, app.screen().getChildFragmentManager().getFragments().size());
		// Continue with an empty request only prompts.
		assertEquals("Please enter a request.", prompt(R.id.continue_button));
		type(R.id.concierge_request_content, "A table for two at eight, please.");
		AlertDialog sentPrompt = dialog(() -> view(R.id.continue_button).performClick());
		assertEquals("Your message was sent to concierge@harbourview.example.", shadowOf(sentPrompt).getMessage().toString());
		// sent returns the newest e-mail in the server's outbox.
		JsonObject mail = sent("email");
		assertEquals("concierge@harbourview.example", mail.get("to").getAsString());
		String text = mail.get("text").getAsString();
		assertTrue(text, text.contains("A table for two at eight, please.") && text.contains("HV1001") && text.contains("Ada"));
		// Confirming the sent dialog returns home.
		app.opens("ok", "HomeFragment", () -> sentPrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick());

		// The look-up saved earlier lets the link open the concierge directly, with no look-up
		// screen.
		app.navigate("/concierge", "ConciergeFragment");
		waitFor(() -> !Progresser.isProgressDialogShowing());
		type(R.id.concierge_request_content, "Late check-out?");
		dialog(() -> view(R.id.continue_button).performClick());
		assertTrue(sent("email").get("text").getAsString().contains("Late check-out?"));
		// Both requests went out, so the outbox holds two e-mails.
		assertEquals(2, HotelApiServer.outbox("email").size());
	}

	@Test
	public void itineraryConciergeSendsTheItinerary() {
		app.navigate("/dining", "ExploreDiningFragment");
		ViewGroup listings = (ViewGroup) view(R.id.listings);
		waitFor(() -> listings.getChildCount() == 2);
		// Each listing is tapped and its dialog confirmed, which adds the listing to the
		// itinerary. row copies i because the lambda needs an effectively final value.
		for (int i = 0; i < 2; i++) {
			int row = i;
			dialog(() -> listings.getChildAt(row).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the addition finish before the next row is tapped.
			ShadowLooper.idleMainLooper();
		}
		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		click(R.id.email_list_concierge, "ReservationFragment");
		type(R.id.last_name, "Marlow");
		type(R.id.confirmation_number, "HV1001");
		click(R.id.continue_button, "ItineraryConciergeFragment");
		waitFor(() -> !Progresser.isProgressDialogShowing());
		type(R.id.concierge_request_content, "Please book both.");
		click(R.id.continue_button, "ItineraryBuilderFragment");
		String text = sent("email").get("text").getAsString();
		// The e-mail must carry the request text and the names of both listings added above.
		assertTrue(text, text.contains("Please book both.") && text.contains("The Quay Bar") && text.contains("Salt & Smoke"));
	}

	@Test
	public void tracNCareOpensEachLinkOfTheStay() {
		app.navigate("/tracncare", "ReservationFragment");
		type(R.id.last_name, "Marlow");
		type(R.id.confirmation_number, "HV2002");
		// HV2002 is refused as not current, so the same screen is retried with HV1001.
		assertEquals("The concierge is available for current reservations only.", prompt(R.id.continue_button));
		type(R.id.confirmation_number, "HV1001");
		click(R.id.continue_button, "TracNCareFragment");
		waitFor(() -> !Progresser.isProgressDialogShowing());
		// Button ids are stored as strings to fit the String[][] and parsed back when clicked.
		String[][] links = {{"fix-it", "" + R.id.fix_it_button}, {"request-it", "" + R.id.request_it_button}, {"say-it", "" + R.id.say_it_button}};
		for (String[] link : links) {
			click(Integer.parseInt(link[1]), "CustomPageLinkFragment");
			WebView page = (WebView) view(R.id.webview);
			// String.valueOf turns a URL not yet loaded into "null", so the check waits instead of
			// failing on null.
			waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/web/" + link[0]));
			app.opens("back", "TracNCareFragment", () -> app.activity().popBackStack());
		}
		ShadowLooper.idleMainLooper();
		// After three trips to pages and back, the reservation container still holds a single
		// child.
		assertEquals(1, ((ViewGroup) view(R.id.managing_reservation_container)).getChildCount());
	}
}
