package com.seltetor;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.stubs.HotelApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in tests: starts MainActivity against the hotel API replacement server, follows
 * links as the app's menus do and reads what the window shows.
 */
public class App {
	public final ActivityController<MainActivity> controller;

	/**
	 * setup() has run the whole lifecycle, but the first screen may reach main_container only
	 * later, so the constructor waits for it before settling.
	 */
	private App() {
		HotelApiServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> screen() != null);
		settle();
	}

	/** Lets the answers the app waits for arrive while its screen is still shown (at most 5 s). */
	public static void settle() {
		// Ends after five rounds in a row with the server not busy and the main looper idle, or
		// after 250 rounds, so a screen that keeps polling cannot hang a test.
		for (int quiet = 0, i = 0; quiet < 5 && i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// idleFor only moves the looper's clock; this real pause lets the replacement server's
			// threads answer.
			LockSupport.parkNanos(10_000_000);
			quiet = HotelApiServer.busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
		}
	}

	public static App start() {
		return new App();
	}

	public MainActivity activity() {
		return controller.get();
	}

	public Fragment screen() {
		return activity().getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	public static List<String> texts(View view, List<String> texts) {
		// An invisible or gone view is skipped with its whole subtree.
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

	/** Waits until the window shows a view with this text. */
	public void shows(String text) {
		waitFor(() -> texts(activity().getWindow().getDecorView(), new ArrayList<>()).contains(text));
	}

	/** Follows a link as a menu item does and waits for its screen, started activity or dialog. */
	public void navigate(String link, String screenName) {
		MenuItem item = new MenuItem();
		item.setLinkTarget(link);
		opens(link, screenName, () -> activity().navigate(item));
	}

	public void opens(String link, String screenName, Runnable go) {
		go.run();
		// screenName is either an intent action (prefix "android.intent"), "dialog" for a showing
		// AlertDialog, or the simple class name of the fragment in main_container.
		BooleanSupplier opened = screenName.startsWith("android.intent")
				? () -> shadowOf(activity()).peekNextStartedActivity() != null
						&& screenName.equals(shadowOf(activity()).peekNextStartedActivity().getAction())
				: screenName.equals("dialog")
						? () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						: () -> screen() != null && screen().isVisible() && screen().getClass().getSimpleName().equals(screenName);
		// Any started activity also ends the wait, so an unexpected one fails the assert below at
		// once.
		waitFor(() -> shadowOf(activity()).peekNextStartedActivity() != null || opened.getAsBoolean());
		assertTrue(link + " opens " + screenName, opened.getAsBoolean());
		// Consumes the started intent and forgets dialogs, so the next call does not see this
		// one's.
		shadowOf(activity()).getNextStartedActivity();
		ShadowAlertDialog.reset();
		settle();
	}
}
