/*
 * Robolectric tests that drive the plan screens, the packing list and the itinerary builder,
 * through the App harness. Static helpers handle dialogs: they wait for the latest showing alert
 * that is not a progress dialog, fill its EditText, press OK and reset the shadow so the next wait
 * looks at a new dialog. Other helpers find views by their visible text, read itinerary rows out
 * of a ListView adapter and send touches to list rows. Mail checks count HotelApiServer's outbox
 * before acting, so mail already sent earlier does not matter. PropertyJobsTest imports click, ok
 * and tap from here.
 */
package com.seltetor.fragments.plan;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.models.Itinerary;
import com.seltetor.stubs.HotelApiServer;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlanJobsTest {
	/** Waits for a dialog other than the progress dialog and gives it. */
	public static AlertDialog dialog() {
		// Only a showing dialog counts. A progress dialog is skipped because it can be the latest
		// dialog while a request is still running, before the real answer dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the dialog with OK and gives its message. */
	public static String ok() {
		AlertDialog d = dialog();
		String message = String.valueOf(shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reset drops this dialog from the shadow's record, so the next dialog() call looks only
		// at dialogs shown after this one.
		ShadowAlertDialog.reset();
		// Runs the main-looper tasks the OK click posted, such as the next dialog or a toast,
		// before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/**
	 * Expects the dialog's custom view to be the EditText itself. The message of this input dialog
	 * is thrown away.
	 */
	public static void enter(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		ok();
	}

	public static void click(App app, int id) {
		// Searches only the current screen fragment's view, so the id must belong to that screen.
		app.screen().getView().findViewById(id).performClick();
	}

	/** Clicks the shown text's nearest clickable view. */
	public static void tap(App app, String text) {
		// Searches the whole decor view, so text anywhere in the window counts. The lookup runs
		// again after the wait because waitFor gives back no view.
		waitFor(() -> find(app.activity().getWindow().getDecorView(), text) != null);
		View view = find(app.activity().getWindow().getDecorView(), text);
		// The text must sit inside a clickable view or one of its ancestors. A plain label passes
		// the click up to the row or tile that holds it.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Depth-first search in child order, and the first match wins. It is a prefix match, so
	 * "HV1001" finds a label such as "HV1001 - InHouse". A view that is not VISIBLE is skipped
	 * together with its whole subtree.
	 */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return view;
		}
		// The instanceof test in the loop condition lets a plain view fall through to null without
		// any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static List<String> rows(ListView list) {
		// Idles first so the adapter reflects pending updates before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Entries that are not Itinerary are skipped. In the itinerary test the adapter holds
			// six entries but only four become rows.
			if (row instanceof Itinerary) {
				// Type 1 rows are day headers and show their date label. Other rows show the
				// listing's name.
				rows.add(((Itinerary) row).getType() == 1 ? ((Itinerary) row).getDateLabel() : ((Itinerary) row).getItem().getName());
			}
		}
		return rows;
	}

	/**
	 * Each address gives one answer. The email_list button opens the input dialog, enter()
	 * confirms the address, and ok() closes the reply dialog and records its message.
	 */
	static List<String> email(App app, String... addresses) {
		List<String> answers = new ArrayList<>();
		for (String address : addresses) {
			click(app, R.id.email_list);
			enter(address);
			answers.add(ok());
		}
		return answers;
	}

	/** The last message the outbox holds of this kind. */
	static String sent(String kind, int count) {
		// Waits for exactly count messages, then takes index count - 1. With count 3 that is
		// get(2), the newest. count must be at least 1.
		waitFor(() -> HotelApiServer.outbox(kind).size() == count);
		return HotelApiServer.outbox(kind).get(count - 1).toString();
	}

	/**
	 * position is an adapter position. Subtracting the first visible position turns it into a
	 * child index, and the wait makes sure that row is laid out.
	 */
	static void touch(ListView list, int action, int position, float x) {
		waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		// Two pixels below the row's top keeps the touch inside that row rather than on the
		// boundary with the row above.
		float y = list.getChildAt(position - list.getFirstVisiblePosition()).getTop() + 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void packingListAddEmailDelete() {
		App app = App.start();
		app.navigate("/plan", "PlanFragment");
		app.opens("plan_packing_list", "PackingListFragment", () -> click(app, R.id.plan_packing_list));
		for (String item : new String[]{"Sunscreen", "Hat"}) {
			click(app, R.id.add_item);
			enter(item);
			app.shows(item);
		}
		// The current outbox size is taken first, so sent() can wait for exactly one more mail.
		int mails = HotelApiServer.outbox("email").size();
		// A blank address and an address without a dotted domain are each refused with their own
		// message, and neither sends mail.
		assertEquals("[Please enter your e-mail address., Please enter a valid e-mail address.]", email(app, "", "guest@example").toString());
		assertEquals(List.of("Your message was sent to guest@mail.example."), email(app, "guest@mail.example"));
		String mail = sent("email", mails + 1);
		// The first argument makes a failing assertion print the whole mail.
		assertTrue(mail, mail.contains("PackingList") && mail.contains("Sunscreen") && mail.contains("Hat"));

		click(app, R.id.delete_list);
		// Confirms the delete prompt.
		ok();
		assertFalse(App.texts(app.screen().getView(), new ArrayList<>()).contains("Hat"));
		// Navigating to the list again shows that the deletion was stored and not only removed
		// from the screen.
		app.navigate("/packing-list", "PackingListFragment");
		assertFalse(App.texts(app.screen().getView(), new ArrayList<>()).contains("Hat"));
	}

	@Test
	public void itineraryFromListingsByDateThenMoveRemoveEmailConciergeDelete() {
		App app = App.start();
		// With nothing saved, the itinerary route opens the first-time screen rather than the
		// builder.
		app.navigate("/my-itinerary", "ItineraryBuilderFirstTimeFragment");
		app.opens("itinerary_explore", "ExploreAreaFragment", () -> click(app, R.id.itinerary_explore));
		app.opens("Dining", "ExploreDiningFragment", () -> tap(app, "Dining"));
		String[] days = new String[2];
		for (int i = 0; i < 2; i++) {
			tap(app, i == 0 ? "The Quay Bar" : "Salt & Smoke");
			// Tapping a listing opens a date picker. Listing i is set to today plus i + 1 days, so
			// the two listings land on different days.
			DatePickerDialog picker = (DatePickerDialog) dialog();
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, i + 1);
			picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			ok();
			assertTrue(ShadowToast.getTextOfLatestToast().contains(i == 0 ? "The Quay Bar" : "Salt & Smoke"));
			// The date is formatted the way the builder labels its day rows, so it can be compared
			// with rows().
			days[i] = new SimpleDateFormat("EEE / MMM dd, yyyy", Locale.ENGLISH).format(day.getTime());
		}
		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		ListView list = app.screen().getView().findViewById(R.id.list);
		waitFor(() -> list.getCount() == 6);
		assertEquals(List.of(days[0], "The Quay Bar", days[1], "Salt & Smoke"), rows(list));

		// a long press on Salt & Smoke and a drop on The Quay Bar: one day is left, and stored
		touch(list, MotionEvent.ACTION_DOWN, 4, 1);
		// One second of looper time between down and up makes the press a long press, which starts
		// the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(list, MotionEvent.ACTION_UP, 2, 1);
		assertEquals(List.of(days[0], "Salt & Smoke", "The Quay Bar"), rows(list));
		// a swipe removes The Quay Bar
		touch(list, MotionEvent.ACTION_DOWN, 3, 1);
		// Down at x = 1 and up at the last pixel moves across the whole row width, which counts as
		// a swipe.
		touch(list, MotionEvent.ACTION_UP, 3, list.getWidth() - 1);
		assertEquals(List.of(days[0], "Salt & Smoke"), rows(list));

		int mails = HotelApiServer.outbox("email").size();
		assertEquals("[Please enter your e-mail address., Please enter a valid e-mail address.]", email(app, "", "guest@example").toString());
		assertEquals(List.of("Your message was sent to guest@mail.example."), email(app, "guest@mail.example"));
		String mail = sent("email", mails + 1);
		assertTrue(mail, mail.contains("ItineraryList") && mail.contains("Salt & Smoke") && !mail.contains("Quay"));

		// Reopening the builder shows that the move and the removal were stored.
		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		assertEquals(List.of(days[0], "Salt & Smoke"), rows(app.screen().getView().findViewById(R.id.list)));
		// Before login, the concierge button leads to the reservation lookup. After login it opens
		// the list of the member's reservations.
		app.opens("concierge", "ReservationFragment", () -> click(app, R.id.email_list_concierge));
		app.navigate("/login", "LoginFragment");
		((EditText) app.activity().findViewById(R.id.login_user_name)).setText("ada.marlow");
		((EditText) app.activity().findViewById(R.id.login_password)).setText("harbour-2041");
		click(app, R.id.login_submit);
		waitFor(() -> Utils.isLogin(app.activity()));
		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		app.opens("concierge", "ReservationListFragment", () -> click(app, R.id.email_list_concierge));
		app.shows("HV1001 - InHouse");
		app.opens("HV1001", "ItineraryConciergeFragment", () -> tap(app, "HV1001"));

		app.navigate("/my-itinerary", "ItineraryBuilderFragment");
		app.opens("add item", "ExploreAreaFragment", () -> click(app, R.id.add_item));
		// Returning from the add-item screen leaves the list unchanged.
		app.opens("back", "ItineraryBuilderFragment", () -> app.activity().popBackStack());
		assertEquals(List.of(days[0], "Salt & Smoke"), rows(app.screen().getView().findViewById(R.id.list)));
		app.opens("delete", "ItineraryBuilderFirstTimeFragment", () -> {
			click(app, R.id.delete_list);
			ok();
		});
		app.navigate("/my-itinerary", "ItineraryBuilderFirstTimeFragment");
	}
}
