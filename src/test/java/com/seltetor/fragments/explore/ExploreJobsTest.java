/*
 * Explore tests: the area screen's tiles and weather, dining listings with a filter, search,
 * events from the hotel and from a live tile's payload, and a news feed. Screens are reached by
 * navigation or by handing a parsed menu item to the activity. Taps and message checks use helpers
 * from PlanJobsTest. texts is public so other tests can read lists the same way.
 */
package com.seltetor.fragments.explore;

import static com.seltetor.fragments.plan.PlanJobsTest.click;
import static com.seltetor.fragments.plan.PlanJobsTest.ok;
import static com.seltetor.fragments.plan.PlanJobsTest.tap;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.google.gson.Gson;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.models.MenuItem;
import com.seltetor.widgets.dialogs.Progresser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
	/**
	 * Gathers the texts under the view with that id in the current screen into a new list, in the
	 * order App.texts adds them.
	 */
	public static List<String> texts(App app, int id) {
		return App.texts(app.screen().getView().findViewById(id), new ArrayList<>());
	}

	/**
	 * The test JSON uses single quotes and bare names, which Gson's fromJson accepts.
	 */
	static MenuItem item(String json) {
		return new Gson().fromJson(json, MenuItem.class);
	}

	@Test
	public void areaTilesWeatherListingsAndSearch() {
		App app = App.start();
		app.navigate("/explore-area", "ExploreAreaFragment");
		for (String text : new String[]{"Attractions", "Events", "Harbour News", "18°F", "16°F", "21°F", "12°F", "Partly cloudy", "Port Alder, ME"}) {
			app.shows(text);
		}
		app.opens("Dining", "ExploreDiningFragment", () -> tap(app, "Dining"));
		app.shows("Listings are provided for your convenience.");
		// Each listing row reads as name, newline, address.
		waitFor(() -> texts(app, R.id.listings).equals(List.of("The Quay Bar\n12 Quay Street", "Salt & Smoke\n4 Fore Street")));
		((EditText) app.activity().findViewById(R.id.listings_filter)).setText("SALT ");
		assertEquals(List.of("Salt & Smoke\n4 Fore Street"), texts(app, R.id.listings));

		app.opens("back", "ExploreAreaFragment", () -> app.activity().popBackStack());
		click(app, R.id.search_button);
		// Searching with an empty box only prompts.
		assertEquals("Please enter a search term.", ok());
		((EditText) app.activity().findViewById(R.id.search_box)).setText("quay");
		app.opens("search", "ExploreSearchResultFragment", () -> click(app, R.id.search_button));
		waitFor(() -> texts(app, R.id.listings).equals(List.of("The Quay Bar\n12 Quay Street")));
		app.opens("back", "ExploreAreaFragment", () -> app.activity().popBackStack());
		app.opens("weather", "CustomPageLinkFragment", () -> click(app, R.id.weather_container));
	}

	@Test
	public void eventsFromTheHotelAndFromALiveTile() {
		App app = App.start();
		app.navigate("/explore-area", "ExploreAreaFragment");
		app.opens("Events", "ExploreEventsFragment", () -> tap(app, "Events"));
		// Events are grouped under a day header in this pattern, so today's header is built the
		// same way.
		String today = new SimpleDateFormat("E, MMMM d, yyyy").format(new Date());
		waitFor(() -> texts(app, R.id.events_list_recycler_view).containsAll(List.of(today, "Oyster Night", "7:00 PM, The Quay Bar", "Harbour Boat Tour")));
		// The members' event is not among the listed events.
		assertFalse(texts(app, R.id.events_list_recycler_view).contains("Members' Wine Tasting"));

		// A live tile carries its own events as a JSON string, inserted by String.format.
		String tile = "{linkTarget: '/events', liveTileType: 1, tilePayloadJson: '%s'}";
		String payload = "[{\"name\": \"Jazz Night\", \"location\": \"Pier 3\", \"startDate\": \"2030-06-01T20:00:00\"},"
				+ " {\"name\": \"Regatta\", \"location\": \"Harbour\", \"startDate\": \"2030-06-02T09:30:00\"}]";
		app.opens("live tile", "ExploreEventsFragmentV2", () -> app.activity().navigate(item(String.format(tile, payload))));
		// Each day gets a header, then the event name, then its time and place; 20:00 shows as
		// 8:00 PM.
		waitFor(() -> texts(app, R.id.events_list_recycler_view).equals(List.of("Sat, June 1, 2030", "Jazz Night", "8:00 PM, Pier 3",
				"Sun, June 2, 2030", "Regatta", "9:30 AM, Harbour")));
		// A payload that is not valid JSON gives an empty list and leaves no progress dialog up.
		app.opens("live tile", "ExploreEventsFragmentV2", () -> app.activity().navigate(item(String.format(tile, "[{"))));
		waitFor(() -> texts(app, R.id.events_list_recycler_view).isEmpty());
		assertFalse(Progresser.isProgressDialogShowing());
	}

	@Test
	public void rssFeedAndAPageWithoutFeed() {
		App app = App.start();
		app.navigate("/explore-area", "ExploreAreaFragment");
		app.opens("Harbour News", "ExploreRssFeedFragment", () -> tap(app, "Harbour News"));
		app.shows("Harbour News");
		waitFor(() -> texts(app, R.id.rss_list).containsAll(List.of("New ferry times", "The island ferry runs every hour.", "Lobster festival")));
		app.opens("Lobster festival", "CustomPageLinkFragment", () -> tap(app, "Lobster festival"));
		// A custom content page of type Feed; the app answers it with a no-content message.
		MenuItem page = item("{label: 'Spa', linkTarget: '/spa', isCustomContent: true, customContentId: 7, customContentType: 'Feed'}");
		app.opens("no feed", "ExploreRssFeedFragment", () -> app.activity().navigate(page));
		assertEquals("This page has no content.", ok());
	}
}
