/*
 * Tests of the start flow and of link routing in MainActivity through App. The first start shows
 * the welcome screen; a second start in the same test reaches home with the server's name, tabs
 * and menu. The routing test follows a table of menu links, a feed item and deep links, each
 * expected to open a named screen, start an activity with a given action, or show a dialog. It
 * then checks that unusable deep links leave home shown and that a link passed as an extra still
 * routes.
 */
package com.seltetor.fragments;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.models.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsOnWelcomeThenOnHomeWithTheServersConfig() {
		App first = App.start();
		assertEquals("WelcomeFragment", first.screen().getClass().getSimpleName());
		// The first activity is stopped so the second start is a new activity.
		first.controller.pause().stop();

		App app = App.start();
		// Waited for rather than asserted, unlike the welcome check above.
		waitFor(() -> app.screen().getClass().getSimpleName().equals("HomeFragment"));
		View titleBar = app.activity().findViewById(R.id.title_bar);
		waitFor(() -> App.texts(titleBar, new ArrayList<>()).contains("Harbour View Hotel"));
		View tabs = app.activity().findViewById(R.id.tab_menu);
		waitFor(() -> App.texts(tabs, new ArrayList<>()).containsAll(List.of("Explore", "My Stay")));
		// The menu button opens the menu, whose entries include Special Offers.
		app.activity().findViewById(R.id.menu_button).performClick();
		app.shows("Special Offers");
	}

	@Test
	public void everyLinkOpensItsScreen() {
		// Location is granted up front so the map links run with it already allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		App app = App.start();
		// Second column is a fragment's simple class name, an Intent action for links that start
		// an activity, or "dialog"; App.opens picks its check from it. Both customid and customId
		// spellings are expected to open the custom page.
		String[][] navigated = {
				{"/reservations", "ReservationFragment"}, {"/golf", "CustomPageLinkFragment"},
				{"/memberCard", "MemberCardFragment"}, {"/home-single", "HomeFragment"}, {"/plan", "PlanFragment"},
				{"/packing-list", "PackingListFragment"}, {"/my-itinerary", "ItineraryBuilderFirstTimeFragment"},
				{"/explore-area", "ExploreAreaFragment"}, {"/dining", "ExploreDiningFragment"},
				{"/local-attractions", "ExploreAttractionsFragment"}, {"/shopping", "ExploreShoppingFragment"},
				{"/transport", "ExploreTransportFragment"}, {"/events", "ExploreEventsFragment"},
				{"/area-events", "ExploreEventsFragment"}, {"/discounts", "ExploreDiscountsFragment"},
				{"/amenities", "PropertyAmenitiesFragment"}, {"/accommodations", "PropertyAccomodationFragment"},
				{"/special-offers", "PropertyOfferFragment"}, {"/contact-hotel", "ContactPropertyFragment"},
				{"/details", "PropertyDetailFragment"}, {"/book", "CustomPageLinkFragment"},
				{"/register-now", "CustomPageLinkFragment"}, {"/book-services", "ReservationFragment"},
				{"/weather", "CustomPageLinkFragment"}, {"/go-to-website", Intent.ACTION_VIEW},
				{"/login", "LoginFragment"}, {"/hotel-info", "PropertyFragment"}, {"/location-info", "PropertyFragment"},
				{"/local-map", "SupportMapFragment"}, {"/map", "SupportMapFragment"}, {"/share", Intent.ACTION_CHOOSER},
				{"/express-check-in", "ReservationFragment"}, {"/concierge", "ReservationFragment"},
				{"/tracncare", "ReservationFragment"}, {"/welcomepacket", "ReservationFragment"},
				{"/call-now", "dialog"}, {"/message-center", "dialog"},
				{"/digitalKey", "ReservationFragment"}, {"/digitalKeyAdd", "DigitalKeyAddFragment"},
				{"/digitalKeyRequestAccess", "DigitalKeyRequestAccessFragment"}, {"/listings", "ExploreLocalInfoFragment"},
				{"https://example.org/page", "CustomPageLinkFragment"}, {"/custom&customid=7", "CustomPageContentFragment"},
				{"/custom&customId=7", "CustomPageContentFragment"}};
		// One app runs the whole table; App.opens consumes the started activity and resets dialogs
		// after each row, so a later row can't pass on an earlier row's result.
		for (String[] link : navigated) {
			app.navigate(link[0], link[1]);
		}
		MenuItem feed = new MenuItem();
		feed.setLinkTarget("/news");
		feed.setCustomContentTargetUrl("https://example.org/feed");
		feed.setCustomContentType("Feed");
		// A Feed content type sends this link to the RSS screen.
		app.opens("Feed", "ExploreRssFeedFragment", () -> app.activity().navigate(feed));

		String[][] deepLinks = {
				{"/book", "CustomPageLinkFragment"}, {"/login", "LoginFragment"}, {"/express-check-in", "ReservationFragment"},
				{"/weather", "CustomPageLinkFragment"}, {"/explore-area", "ExploreAreaFragment"}, {"/plan", "PlanFragment"},
				{"/packing-list", "PackingListFragment"}, {"/location-info", "PropertyFragment"},
				{"/tracncare", "ReservationFragment"}, {"/concierge", "ReservationFragment"},
				{"/book-services", "ReservationFragment"}, {"/go-to-website?url=https://example.org", "CustomPageLinkFragment"},
				{"/custom&customid=7", "CustomPageContentFragment"}, {"/digitalKeyAdd", "DigitalKeyAddFragment"},
				{"/home", "HomeFragment"}};
		for (String[] link : deepLinks) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=" + Uri.encode(link[0])));
			app.opens(link[0], link[1], () -> app.controller.newIntent(intent));
		}
		// a link without link=, or with a short unknown one, opens nothing
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?lastName=Lindqvist")));
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=/x")));
		// The last deep link opened home, so home must still be shown after both bad intents.
		App.settle();
		assertEquals("HomeFragment", app.screen().getClass().getSimpleName());
		// a welcome packet link handed on without its data asks for the reservation
		app.opens("/welcomepacket", "ReservationFragment", () -> app.controller.newIntent(new Intent().putExtra("link", "/welcomepacket")));
	}
}
