/*
 * Checks the SDK's API classes against the stub server, each call made synchronous by ApiCalls,
 * with a fresh device token registered before every test. The tests cover config loading for one
 * property and for several, property and component data, and page content with and without a
 * member login. They also cover widgets, notifications, share texts and the geofence endpoints.
 * The last test checks that the WithCache calls answer from stored responses while the server is
 * stopped.
 */
package com.seltetor.sdk;

import static com.seltetor.sdk.ApiCalls.context;
import static com.seltetor.sdk.ApiCalls.failure;
import static com.seltetor.sdk.ApiCalls.newDevice;
import static com.seltetor.sdk.ApiCalls.obj;
import static com.seltetor.sdk.ApiCalls.ok;
import static com.seltetor.sdk.ApiCalls.save;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.CallResult;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.models.Event;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MessageResult;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShareData;
import com.seltetor.models.Weather;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.ImageCarouselConfig;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.models.Widgets.WidgetType;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotelContentAPITest {
	@Before
	public void device() {
		newDevice();
	}

	@Test
	public void configLoadsTheClientNamedByAppConfigThenCallsBackOnce() {
		int[] calls = new int[1];
		// The callback counts its runs, and the later waits for 2 and 3 rely on the same counter
		// across the three config loads.
		SingleAppConfig.getInstance().populateSingleAppConfig(context(), msg -> ++calls[0] > 0);
		waitFor(() -> calls[0] == 1);
		SingleAppConfig config = SingleAppConfig.getInstance();
		assertEquals("Harbour View Hotel", config.getHotelName());
		assertEquals(Color.parseColor("#0B3954"), config.colorForKey("title_bar_background"));
		// An unknown colour key falls back to black.
		assertEquals(Color.BLACK, config.colorForKey("no_such_key"));
		assertEquals(WidgetType.QuickLinks, config.getWidgets().get(2).WidgetType());
		assertEquals(DigitalKeyConfig.InterfaceType.Dormakaba, config.getDigitalKeyConfig().DigitalKeyInterfaceType());
		assertEquals("HomeFragment", config.getScreens().get(0).getAndroidFragment());
		assertTrue(((ScreenConfig) obj(c -> new AppConfigAPI(context()).screenConfig(c))).getHasHomescreenBackgroundImage());

		MultiAppConfig.getInstance().populateMultiAppConfig(context(), msg -> ++calls[0] > 0);
		waitFor(() -> calls[0] == 2);
		assertEquals("Lakeside Lodge", MultiAppConfig.getInstance().getProperties().get(1).getName());
		// The finally block restores the default client name whatever the outcome, so later config
		// loads are not affected.
		try {
			AppConfig.getInstance().setClientName("Lakeside Lodge");
			SingleAppConfig.getInstance().populateSingleAppConfig(context(), msg -> ++calls[0] > 0);
			waitFor(() -> calls[0] == 3);
			assertEquals("Lakeside Lodge", SingleAppConfig.getInstance().getHotelName());
		} finally {
			AppConfig.getInstance().setClientName("Harbour View Hotel");
		}
	}

	@Test
	public void propertyDataAndAppComponentsOfTheHotel() {
		PropertyAPI property = new PropertyAPI(context());
		assertEquals(43.6591, ((PropertyBasicInfo) obj(property::dataBasicWithCache)).getLatitude(), 1e-6);
		PropertyData data = obj(property::dataWithCache);
		assertEquals("+1 207 555 0142", data.getInformation().getPhone());
		assertTrue(data.getConfigData().getShowListingsFilter());
		// The website link points at the local stub server.
		assertTrue(data.getLinks().getWebsite().startsWith("http://127.0.0.1:"));

		AppComponentsAPI components = new AppComponentsAPI(context());
		assertEquals(4, ok(components::exploreMenuItemsWithCache).getList().size());
		assertEquals(5, ok(c -> components.hotelInfoItemsWithCache(0, c)).getList().size());
		// An index with no items gives an empty list, not a failed call.
		assertTrue(ok(c -> components.hotelInfoItemsWithCache(9, c)).getList().isEmpty());
		assertEquals(3, ok(components::welcomeScreenContentWithCache).getList().size());
		obj(components::brandingItemsWithCache);
		assertTrue(((ExternalPageLink) obj(components::externalPageLinksWithCache)).getRoomEngine().endsWith("/web/booking"));
	}

	@Test
	public void pageContentEventsOffersCustomPagesAndListings() {
		PageContentAPI api = new PageContentAPI(context());
		List<Event> events = ok(api::events).getList();
		assertEquals(2, events.size());
		assertTrue(events.get(0).getStartDate("MM/dd/yyyy").matches("\\d\\d/\\d\\d/\\d{4}"));
		// Member events fail with 401 until a member token is saved under TOKEN.
		assertTrue(failure(api::memberEvents).startsWith("401"));
		MemberInfo member = obj(c -> new MembersAPI(context()).memberLogin("ada.marlow", "harbour-2041", c));
		save("TOKEN", member.getToken());
		assertEquals(3, ok(api::memberEvents).getList().size());

		assertEquals(2, ok(api::offers).getList().size());
		assertTrue(((CallResult) obj(c -> api.offersSignup("ada.marlow@mail.example", c))).isSuccess());
		// A malformed address gives an unsuccessful result rather than a failed call, and only the
		// valid signup appears in the outbox.
		assertFalse(((CallResult) obj(c -> api.offersSignup("ada.marlow@", c))).isSuccess());
		assertEquals("ada.marlow@mail.example", HotelApiServer.outbox("offers").get(0).get("to").getAsString());

		assertEquals(2, ((CustomPageContent) obj(c -> api.customPageContent(5, null, c))).getFeedContent().size());
		// An unknown page id fails with 404.
		assertTrue(failure(c -> api.customPageContent(6, null, c)).startsWith("404"));
		List<ItineraryItem> dining = ok(c -> api.listings("Dining", c)).getList();
		assertEquals("Salt & Smoke", dining.get(1).getName());
		// An empty category returns all seven listings.
		assertEquals(7, ok(c -> api.listings("", c)).getList().size());
	}

	@Test
	public void weatherWidgetsNotificationsAndShareTexts() {
		assertEquals("18", ((Weather) obj(new WeatherAPI(context())::weatherWithCache)).getTemperature());

		WidgetsAPI widgets = new WidgetsAPI(context());
		ImageCarouselConfig carousel = obj(c -> widgets.getImageCarouselConfig(2, c));
		assertEquals(4, carousel.getSlideDisplayDuration());
		assertTrue(carousel.getCarouselItems().get(0).getImagePath().endsWith("/images/slide-spa.jpg"));
		QuickLinksConfig links = obj(c -> widgets.getQuickLinksConfig(3, c));
		assertTrue(links.getQuickLinkItems().get(2).isGated());
		assertEquals(2, ((BottomSheetConfig) obj(c -> widgets.getBottomSheetConfig(context(), c, false))).getBottomSheetItems().size());

		MessageResult messages = obj(new NotificationAPI(context())::getNotificationsList);
		assertFalse(messages.getMessages().get(0).getIsRead());

		ShareData share = new ShareData();
		// The map is keyed by share type, such as Email or Message.
		share.setShareData(ok(c -> new ShareAPI(context()).getShareData("All", "App", 0, 0, c)).getMap());
		assertEquals("Harbour View Hotel", share.getShareDataForType("Email").getSubject());
		assertTrue(share.getShareDataForType("Email").getBody().contains("(App)"));
		assertTrue(share.getShareDataForType("Message").getBody().startsWith("I'm at Harbour View Hotel"));
	}

	@Test
	public void geofenceConfigAnalyticsAndRegionsAreRecorded() {
		GeofenceAPI api = new GeofenceAPI(context());
		GeofenceConfig config = obj(api::getGeofenceConfig);
		assertEquals(7, config.getClientId());
		assertTrue(config.getRegions()[0].isMasterRegion());
		assertEquals(60f, config.getRegions()[1].getRadius(), 0f);

		// saveGeofenceAnalytics returns nothing, so the test waits for the outbox to grow past
		// this baseline.
		int before = HotelApiServer.outbox("geofence/analytics").size();
		api.saveGeofenceAnalytics(GeofenceLocationPermissionLevel.Denied, GeofenceAnalyticsEvent.LocationPermissionUpdate);
		waitFor(() -> HotelApiServer.outbox("geofence/analytics").size() == before + 1);
		List<com.google.gson.JsonObject> analytics = HotelApiServer.outbox("geofence/analytics");
		assertEquals("Denied", analytics.get(before).get("permissionLevel").getAsString());
		assertTrue(((CallResult) obj(c -> api.saveMemberRegion(context(), "100", RegionEvent.Enter, c))).isSuccess());
		api.logGeofenceProcess("Android SetUpGeofence", "", config.getRegions(), "");
		// logGeofenceProcess also has no callback, so the test waits for the log outbox to be
		// non-empty.
		waitFor(() -> !HotelApiServer.outbox("geofence/log").isEmpty());
	}

	@Test
	public void eachPhoneGetsItsOwnDeviceToken() {
		assertNotEquals(newDevice(), newDevice());
	}

	@Test
	public void callsWithCacheAnswerFromTheLastGoodResponseWhileTheServerIsDown() {
		WeatherAPI weather = new WeatherAPI(context());
		PropertyAPI property = new PropertyAPI(context());
		// These first calls fill the cache while the server is up.
		obj(weather::weatherWithCache);
		obj(property::dataBasicWithCache);
		HotelApiServer.stop();
		try {
			assertEquals("Partly cloudy", ((Weather) obj(weather::weatherWithCache)).getDescription());
			assertEquals("Port Alder", ((PropertyBasicInfo) obj(property::dataBasicWithCache)).getCity());
			// dataWithCache has not succeeded in this test, and offers has no cache, so both fail
			// with status 0 while the server is down.
			assertTrue(failure(new PropertyAPI(context())::dataWithCache).startsWith("0 "));
			assertTrue(failure(new PageContentAPI(context())::offers).startsWith("0 "));
		} finally {
			// Restarts the server whatever the outcome, so later tests find it running.
			HotelApiServer.start();
		}
	}
}
