/*
 * Robolectric tests of the welcome screen and the home widgets. They cover the welcome texts and
 * the Let's go button, the banner shown when there are no widgets, the carousel's rotation, swipes
 * and slide links, the quick links, a standalone FlipperView, the greeting after login, and the
 * bottom sheet's expand, retract and refresh. home() marks the welcome as seen in shared
 * preferences before the app starts, so the app opens straight on HomeFragment. view searches the
 * whole activity, while texts and swipe read and drive those views.
 */
package com.seltetor.fragments.welcome;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.widgets.FlipperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeHomeTest {
	private static App home() {
		// The flag is committed before start because the first screen is chosen at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("SharePersistent", Context.MODE_PRIVATE).edit()
				.putBoolean("welcomed", true).commit();
		App app = App.start();
		waitFor(() -> app.screen() instanceof HomeFragment);
		return app;
	}

	/**
	 * The cast to T is unchecked. A wrong type fails only where the caller assigns the view.
	 */
	private static <T extends View> T view(App app, int id) {
		return app.activity().findViewById(id);
	}

	private static List<String> texts(App app, int id) {
		return App.texts(view(app, id), new ArrayList<>());
	}

	private static void swipe(View view, float from, float to) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and a fixed y of 10, so only the horizontal distance decides
		// what the gesture does.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void welcomeShowsTheServersTextsThenLetsGoLeadsHome() {
		App app = App.start();
		// Without the flag, a fresh start shows the welcome screen.
		assertTrue(app.screen() instanceof WelcomeFragment);
		app.shows("Welcome to Harbour View");
		app.shows("Your stay, your keys and the best of the old port in one place.");
		app.shows("Let's go");
		view(app, R.id.lets_go).performClick();
		// Before login, the greeting is the bare "Hello " with no name.
		waitFor(() -> app.screen() instanceof HomeFragment && texts(app, R.id.hello_member_widget_container).contains("Hello "));
	}

	@Test
	public void withoutHomeWidgetsTheBannerShowsAndFollowsItsLink() {
		App app = home();
		// An empty widget list through reflection leaves the home screen with only the banner.
		ReflectionHelpers.setField(SingleAppConfig.getInstance(), "widgets", new ArrayList<>());
		app.navigate("/home-single", "HomeFragment");
		ImageView banner = view(app, R.id.home_banner);
		// A height above zero shows the banner has been laid out before it is clicked.
		waitFor(() -> banner.getHeight() > 0);
		app.opens("banner", "PropertyOfferFragment", banner::performClick);
	}

	@Test
	public void carouselAndQuickLinksShowTheirConfigAndFollowTheirLinks() {
		App app = home();
		String[] slides = {"/images/slide-spa.jpg", "/images/slide-dining.jpg"};
		String[] screens = {"PropertyOfferFragment", "ExploreDiningFragment"};
		waitFor(() -> view(app, R.id.image_carousel_widget_container).getVisibility() == View.VISIBLE);
		ViewFlipper flipper = view(app, R.id.view_flipper);
		assertEquals(2, flipper.getChildCount());
		assertEquals(2, ((ViewGroup) view(app, R.id.indicator)).getChildCount());
		for (int page = 0; page < 2; page++) {
			String uri = ImageLoader.getInstance().getLoadingUriForView((ImageView) flipper.getChildAt(page));
			assertTrue(uri, uri.contains(slides[page]));
		}
		int shown = flipper.getDisplayedChild();
		// Four seconds of looper time let the carousel rotate on its own. With two pages, shown 0
		// becomes 1 and shown 1 becomes 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("rotates", (shown + 1) % 2, flipper.getDisplayedChild());
		swipe(flipper, 300, 100);
		// Right to left turns to the next page, which wraps back to shown. Left to right then
		// turns back.
		assertEquals("next", shown, flipper.getDisplayedChild());
		swipe(flipper, 100, 300);
		assertEquals("previous", (shown + 1) % 2, flipper.getDisplayedChild());
		for (int page = 0; page < 2; page++) {
			waitFor(() -> view(app, R.id.image_carousel_widget_container).getVisibility() == View.VISIBLE);
			ViewFlipper pages = view(app, R.id.view_flipper);
			// With two pages, one forward swipe always reaches the wanted page.
			if (pages.getDisplayedChild() != page) {
				swipe(pages, 300, 100);
			}
			// A 20 px move is expected to count as a tap on the slide, which opens that slide's
			// link.
			app.opens(slides[page], screens[page], () -> swipe(pages, 200, 180));
			app.activity().popBackStack();
			waitFor(() -> app.screen() instanceof HomeFragment);
		}

		String[][] links = {{"My Key", "ReservationFragment"}, {"Book", "CustomPageLinkFragment"}, {"Members", "LoginFragment"}};
		int[] items = {R.id.quick_link_item_1, R.id.quick_link_item_2, R.id.quick_link_item_3};
		for (int i = 0; i < 3; i++) {
			int item = items[i];
			waitFor(() -> view(app, R.id.quick_links_widget_container).getVisibility() == View.VISIBLE);
			// In each quick-link item, the second text is its label.
			assertEquals(links[i][0], texts(app, item).get(1));
			app.opens(links[i][0], links[i][1], () -> view(app, item).findViewById(R.id.quick_link_icon).performClick());
			WebView page = app.screen().getView().findViewById(R.id.webview);
			// Waits for the page load when the screen has a WebView, so the load does not run
			// after leaving the screen.
			waitFor(() -> page == null || shadowOf(page).getLastLoadedUrl() != null);
			app.activity().popBackStack();
			waitFor(() -> app.screen() instanceof HomeFragment);
		}
	}

	@Test
	public void plainCarouselButtonsAndSwipesMoveThePageAndItsDot() {
		// The FlipperView is built on a bare Activity, outside the app, so only its own buttons
		// and swipes move it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FlipperView carousel = new FlipperView(activity, null);
		for (int i = 0; i < 3; i++) {
			carousel.addFlipperView(new View(activity));
		}
		ViewFlipper pages = carousel.findViewById(R.id.view_flipper);
		ViewGroup dots = carousel.findViewById(R.id.indicator);
		Runnable[] moves = {() -> carousel.findViewById(R.id.next_button).performClick(), () -> swipe(pages, 300, 100),
				() -> carousel.findViewById(R.id.previous_button).performClick()};
		List<String> shown = new ArrayList<>();
		for (Runnable move : moves) {
			move.run();
			int dot = 0;
			// The current page's dot is the one that is disabled, so the index of the first
			// disabled dot is the current page. If every dot were enabled, getChildAt would give
			// null.
			while (dots.getChildAt(dot).isEnabled()) {
				dot++;
			}
			shown.add("page " + pages.getDisplayedChild() + " dot " + dot);
		}
		// Next goes from page 0 to 1, the swipe goes from 1 to 2, and previous goes back to 1. The
		// dot follows the page each time.
		assertEquals(List.of("page 1 dot 1", "page 2 dot 2", "page 1 dot 1"), shown);
	}

	@Test
	public void helloMemberGreetsTheMemberOnceLoggedIn() {
		App app = home();
		waitFor(() -> texts(app, R.id.hello_member_widget_container).contains("Hello "));
		app.navigate("/login", "LoginFragment");
		((EditText) view(app, R.id.login_user_name)).setText("ada.marlow");
		((EditText) view(app, R.id.login_password)).setText("harbour-2041");
		view(app, R.id.login_submit).performClick();
		// After login the app returns home, and the greeting gains the member's first name.
		waitFor(() -> app.screen() instanceof HomeFragment && texts(app, R.id.hello_member_widget_container).contains("Hello Ada"));
	}

	@Test
	public void bottomSheetExpandsRetractsAndRefreshesPastTheKeptAnswer() {
		// A cached server answer under this key is shown at first, until a refresh replaces it.
		RuntimeEnvironment.getApplication().getSharedPreferences("HotelApiCache", Context.MODE_PRIVATE).edit()
				.putString("Harbour View Hotel/widgets/bottomsheet", "{\"bottomSheetItems\":[{\"quickLinkLabel\":\"Old link\"}]}").commit();
		App app = home();
		int screen = app.activity().getResources().getDisplayMetrics().heightPixels;
		View sheet = view(app, R.id.bottom_sheet_widget_container);
		View carousel = view(app, R.id.image_carousel_widget_container);
		View links = view(app, R.id.quick_links_widget_container);
		waitFor(() -> texts(app, R.id.bottom_sheet_items).contains("Old link") && carousel.getVisibility() == View.VISIBLE
				&& links.getVisibility() == View.VISIBLE);
		// The collapsed height is 22% of the screen height in integer maths. For example, 1920 px
		// gives 1920 * 22 / 100 = 422.
		assertEquals(screen * 22 / 100, sheet.getLayoutParams().height);

		view(app, R.id.bottom_sheet_handle).performClick();
		// One second lets the expand animation finish. The expanded height is 74%, for example
		// 1920 * 74 / 100 = 1420.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(screen * 74 / 100, sheet.getLayoutParams().height);
		// While the sheet is expanded, the carousel and the quick links are hidden but keep their
		// space.
		assertEquals(View.INVISIBLE, carousel.getVisibility());
		assertEquals(View.INVISIBLE, links.getVisibility());

		view(app, R.id.bottom_sheet_handle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(screen * 22 / 100, sheet.getLayoutParams().height);
		assertEquals(View.VISIBLE, carousel.getVisibility());
		assertEquals(View.VISIBLE, links.getVisibility());

		view(app, R.id.bottom_sheet_refresh).performClick();
		// The refresh replaces the cached item with the server's items.
		waitFor(() -> texts(app, R.id.bottom_sheet_items).containsAll(List.of("Folio", "Concierge")));
		assertFalse(texts(app, R.id.bottom_sheet_items).contains("Old link"));
		// Child 1 is the second item, Concierge. Without a lookup it leads to the reservation
		// form.
		View concierge = ((ViewGroup) view(app, R.id.bottom_sheet_items)).getChildAt(1);
		app.opens("/concierge", "ReservationFragment", concierge::performClick);
	}
}
