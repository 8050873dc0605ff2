/*
 * Robolectric tests of the hotel-information screens. They cover the content page and its
 * swipeable image flipper, the offers sign-up with its address checks, screen state after a
 * background and return, the amenities and accommodation lists, and the share, call, website and
 * map actions. Dialog and click helpers come from PlanJobsTest and list texts from
 * ExploreJobsTest. started() reads the intents Robolectric records instead of launching them.
 */
package com.seltetor.fragments.property;

import static com.seltetor.fragments.explore.ExploreJobsTest.texts;
import static com.seltetor.fragments.plan.PlanJobsTest.click;
import static com.seltetor.fragments.plan.PlanJobsTest.ok;
import static com.seltetor.fragments.plan.PlanJobsTest.tap;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PropertyJobsTest {
	/**
	 * Down and up at the same y and the same time, so only the horizontal distance matters. Moving
	 * from 300 to 100, right to left, turns to the next page.
	 */
	static void swipe(ViewFlipper flipper, float from, float to) {
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 50, 0));
	}

	static Intent started(App app) {
		// peek waits without taking the intent. get then takes it, so the next call sees the
		// intent after it.
		waitFor(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
		return shadowOf(app.activity()).getNextStartedActivity();
	}

	@Test
	public void propertyInfoImagesItemsThenOffersSignUp() {
		App app = App.start();
		app.navigate("/hotel-info", "PropertyFragment");
		for (String tile : new String[]{"About the Hotel", "Amenities", "Rooms & Suites", "Special Offers", "Contact"}) {
			app.shows(tile);
		}
		WebView content = app.activity().findViewById(R.id.property_content);
		// The page content is loaded as data with a base URL, so the HTML text itself is checked.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("A waterfront hotel of 84 rooms"));
		ViewFlipper flipper = app.activity().findViewById(R.id.flipper);
		assertEquals(2, flipper.getChildCount());
		String[] images = {"/images/harbour-front.jpg", "/images/harbour-lobby.jpg"};
		for (int page = 0; page < 2; page++) {
			String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) flipper.getChildAt(page));
			assertTrue(uri, uri.contains(images[page]));
		}
		swipe(flipper, 300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		// A 50 px move is expected to leave the page alone. Only the 200 px move after it returns
		// to page 0; if the short move had also turned the page, the wrap-around would end on page
		// 1.
		swipe(flipper, 100, 150);
		swipe(flipper, 100, 300);
		assertEquals(0, flipper.getDisplayedChild());

		app.opens("Special Offers", "PropertyOfferFragment", () -> tap(app, "Special Offers"));
		waitFor(() -> texts(app, R.id.list).containsAll(List.of("Spa Weekend", "Two nights with breakfast and a massage.", "Stay Longer")));
		EditText email = app.activity().findViewById(R.id.email);
		int signUps = HotelApiServer.outbox("offers").size();
		String[] answers = {"Please enter your e-mail address.", "Please enter a valid e-mail address.",
				"Thank you. Our offers will come to guest@mail.example."};
		// A blank address, one with no dotted domain, and one with a space inside. The third
		// answer shows the address without the space, so it is accepted.
		String[] addresses = {"  ", "guest@example", "guest @mail.example"};
		for (int i = 0; i < 3; i++) {
			email.setText(addresses[i]);
			click(app, R.id.sign_up);
			assertEquals(answers[i], ok());
		}
		// The field is cleared after a successful sign-up, and exactly one sign-up reaches the
		// server.
		assertEquals("", email.getText().toString());
		assertEquals(signUps + 1, HotelApiServer.outbox("offers").size());

		// back from the background each offer is still there once; the info screen rebuilt from the back stack is filled again
		AdapterView<?> offers = app.activity().findViewById(R.id.list);
		int rows = offers.getCount();
		// A full pause, stop, restart, start and resume cycle. App.settle lets the reloads finish
		// before the count is compared.
		app.controller.pause().stop().restart().start().resume();
		App.settle();
		assertEquals(rows, offers.getCount());
		app.opens("back", "PropertyFragment", () -> app.activity().popBackStack());
		// The screen rebuilt from the back stack is looked up again, and its flipper again holds
		// two images.
		assertEquals(2, ((ViewFlipper) app.activity().findViewById(R.id.flipper)).getChildCount());
	}

	@Test
	public void detailAmenitiesAccommodationsShareContactCallMap() {
		App app = App.start();
		app.navigate("/details", "PropertyDetailFragment");
		app.opens("Amenities", "PropertyAmenitiesFragment", () -> tap(app, "Amenities"));
		waitFor(() -> texts(app, R.id.listings).equals(List.of("Harbour Spa\nLevel 2")));

		app.navigate("/accommodations", "PropertyAccomodationFragment");
		waitFor(() -> texts(app, R.id.listings).equals(List.of("Harbour Suite\nLevel 5")));
		click(app, R.id.listings_share);
		// The share button starts a chooser. The actual share intent travels inside it as
		// EXTRA_INTENT.
		Intent share = started(app).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Have a look at Harbour View Hotel (Accommodations)"));

		app.navigate("/contact-hotel", "ContactPropertyFragment");
		for (String text : new String[]{"Harbour View Hotel", "12 Quay Street, Port Alder, ME", "+1 207 555 0142"}) {
			app.shows(text);
		}
		click(app, R.id.contact_call);
		// The call button first confirms the number in a dialog. Only after OK is the dial intent
		// started.
		assertEquals("+1 207 555 0142", ok());
		Intent call = started(app);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The scheme-specific part is the number with the tel: scheme removed.
		assertEquals("+1 207 555 0142", call.getData().getSchemeSpecificPart());
		click(app, R.id.contact_website);
		assertTrue(started(app).getDataString().endsWith("/web/harbour-view"));
		app.opens("map", "SupportMapFragment", () -> click(app, R.id.contact_map));
	}
}
