package com.seltetor.fragments;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.R;
import com.seltetor.models.MenuItem;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		HotelApiServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> screen() != null);
		return controller.get();
	}

	private Fragment screen() {
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	private static List<String> texts(View view, List<String> texts) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	@Test
	public void startsOnWelcomeThenOnHomeWithTheServersConfig() {
		start();
		assertEquals("WelcomeFragment", screen().getClass().getSimpleName());
		controller.pause().stop();

		MainActivity activity = start();
		waitFor(() -> screen().getClass().getSimpleName().equals("HomeFragment"));
		View titleBar = activity.findViewById(R.id.title_bar);
		waitFor(() -> texts(titleBar, new ArrayList<>()).contains("Harbour View Hotel"));
		View tabs = activity.findViewById(R.id.tab_menu);
		waitFor(() -> texts(tabs, new ArrayList<>()).containsAll(List.of("Explore", "My Stay")));
		activity.findViewById(R.id.menu_button).performClick();
		waitFor(() -> texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains("Special Offers"));
	}

	private void opens(String link, String screenName, Runnable go) {
		go.run();
		BooleanSupplier opened = screenName.startsWith("android.intent")
				? () -> shadowOf(controller.get()).peekNextStartedActivity() != null
						&& screenName.equals(shadowOf(controller.get()).peekNextStartedActivity().getAction())
				: screenName.equals("dialog")
						? () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						: () -> screen() != null && screen().isVisible() && screen().getClass().getSimpleName().equals(screenName);
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null || opened.getAsBoolean());
		assertTrue(link + " opens " + screenName, opened.getAsBoolean());
		shadowOf(controller.get()).getNextStartedActivity();
		ShadowAlertDialog.reset();
	}

	@Test
	public void everyLinkOpensItsScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = start();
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
				{"https://example.org/page", "CustomPageLinkFragment"}, {"/custom&customid=7", "CustomPageContentFragment"}};
		for (String[] link : navigated) {
			MenuItem item = new MenuItem();
			item.setLinkTarget(link[0]);
			opens(link[0], link[1], () -> activity.navigate(item));
		}
		MenuItem feed = new MenuItem();
		feed.setLinkTarget("/news");
		feed.setCustomContentTargetUrl("https://example.org/feed");
		feed.setCustomContentType("Feed");
		opens("Feed", "ExploreRssFeedFragment", () -> activity.navigate(feed));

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
			opens(link[0], link[1], () -> controller.newIntent(intent));
		}
	}
}
