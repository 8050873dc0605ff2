/*
 * Member tests: login checks, the member card's barcode and QR code, logging out when the token's
 * expiry has passed, the card refused without a valid member, and reservations listed by date
 * range. The view helpers search the current screen's view, so they work only on the screen shown
 * at the time. logIn signs in the test member and waits until the login screen is gone.
 */
package com.seltetor.fragments.member;

import static com.seltetor.fragments.reservations.ReservationJobsTest.message;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
	private App app;

	private View view(int id) {
		return app.screen().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void fill(String user, String password) {
		((TextView) view(R.id.login_user_name)).setText(user);
		((TextView) view(R.id.login_password)).setText(password);
	}

	private void logIn() {
		app.navigate("/login", "LoginFragment");
		// The user name is typed with different case and still accepted.
		fill("Ada.Marlow", "harbour-2041");
		view(R.id.login_submit).performClick();
		waitFor(() -> Utils.isLogin(app.activity()) && !(app.screen() instanceof LoginFragment));
	}

	/**
	 * True when the tab menu shows a tab with this label.
	 */
	private boolean tabs(String label) {
		return App.texts(app.activity().findViewById(R.id.tab_menu), new ArrayList<>()).contains(label);
	}

	/** The text of the code the image shows. */
	private static String decode(ImageView image) throws Exception {
		// ZXing's MultiFormatReader reads the drawable's pixels in any supported format; decode
		// throws NotFoundException if no code is found.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void memberLogsInShowsTheCardAndIsLoggedOutWhenTheTokenExpires() throws Exception {
		app = App.start();
		app.navigate("/login", "LoginFragment");
		fill("ada.marlow", "");
		assertEquals("Please enter your user name and password.", message(() -> view(R.id.login_submit).performClick()));
		fill("ada.marlow", "wrong");
		assertEquals("The user name or password is not correct.", message(() -> view(R.id.login_submit).performClick()));
		app.navigate("/home-single", "HomeFragment");
		logIn();
		// The Card tab appears only after login.
		waitFor(() -> tabs("Card"));

		app.navigate("/memberCard", "MemberCardFragment");
		ImageView barcode = (ImageView) view(R.id.member_card_barCode_image);
		ImageView qr = (ImageView) view(R.id.member_card_qrCode_image);
		waitFor(() -> barcode.getVisibility() == View.VISIBLE);
		assertEquals("M-2041", text(R.id.member_card_member_number));
		assertEquals(View.VISIBLE, view(R.id.member_card_club_info_view).getVisibility());
		assertEquals("M-2041", decode(barcode));
		// The QR button hides the barcode and shows the QR code, which must hold the same member
		// number.
		view(R.id.member_card_qrcode_btn).performClick();
		assertEquals(View.GONE, barcode.getVisibility());
		assertEquals("M-2041", decode(qr));

		// An expiry in the past, checked on resume, logs the member out and returns home, where
		// the tab reads "Log in" again.
		Utils.saveSharePersistent(app.activity(), "MEMBER_AUTH_TOKEN_EXPIRATION", "2001-02-03T04:05:06");
		app.controller.pause().resume();
		waitFor(() -> !Utils.isLogin(app.activity()) && app.screen().getClass().getSimpleName().equals("HomeFragment") && tabs("Log in"));
	}

	@Test
	public void memberCardIsRefusedWithoutAValidMember() {
		app = App.start();
		logIn();
		// With a stale token, the card screen shows the session message and then leaves;
		// message(() -> {}) waits for a message that is already coming.
		Utils.saveSharePersistent(app.activity(), "MEMBER_AUTH_TOKEN", "stale");
		app.navigate("/memberCard", "MemberCardFragment");
		assertEquals("Your member session has ended. Please log in again.", message(() -> {}));
		waitFor(() -> !(app.screen() instanceof MemberCardFragment));

		// An account flagged as non-member gets its own refusal.
		Utils.saveSharePersistentBoolean(app.activity(), "NON_MEMBER_ACCOUNT", true);
		app.navigate("/memberCard", "MemberCardFragment");
		assertEquals("We are unable to display a member card as your account is not linked to a member account.", message(() -> {}));
		waitFor(() -> !(app.screen() instanceof MemberCardFragment));
	}

	@Test
	public void memberListsReservationsOfTheChosenDates() {
		app = App.start();
		logIn();
		app.navigate("/reservations", "ReservationListFragment");
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		Calendar day = Calendar.getInstance();
		// The default range runs from today to one month later.
		assertEquals(format.format(day.getTime()), text(R.id.reservation_list_start_date));
		day.add(Calendar.MONTH, 1);
		assertEquals(format.format(day.getTime()), text(R.id.reservation_list_end_date));
		app.opens("look up", "ReservationFragment", () -> view(R.id.reservation_list_lookup_btn).performClick());

		app.navigate("/reservations", "ReservationListFragment");
		ListView list = (ListView) view(R.id.list);
		// The member has four reservations; row 2 is HV2002.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		app.opens("HV2002", "ReservationDetailFragment", () -> list.getAdapter().getView(2, null, list).performClick());
		assertTrue(text(R.id.reservation_detail_text).contains("HV2002"));
		app.navigate("/book-services", "CustomPageLinkFragment");
		// Opening that detail leaves the saved look-up at HV1001.
		assertEquals("HV1001", Utils.GetExistingReservationLookup(app.activity()).getConfirmationNumber());

		app.navigate("/reservations", "ReservationListFragment");
		// 50 to 60 days ahead holds no reservations, so a message is shown.
		pick(R.id.reservation_list_start_date, 50);
		pick(R.id.reservation_list_end_date, 60);
		view(R.id.reservation_list_refresh).performClick();
		app.shows("No reservations found for these dates.");
		// For 0 to 5 days ahead the test expects refresh to open HV1001's detail straight away.
		pick(R.id.reservation_list_start_date, 0);
		pick(R.id.reservation_list_end_date, 5);
		app.opens("HV1001", "ReservationDetailFragment", () -> view(R.id.reservation_list_refresh).performClick());
		assertTrue(text(R.id.reservation_detail_text).contains("HV1001"));

		// a failed request gives the date and look-up controls back, to try again
		Utils.saveSharePersistent(app.activity(), "TOKEN", "no-longer-valid");
		// With a token that is no longer valid, the refresh button must become visible again.
		app.navigate("/reservations", "ReservationListFragment");
		waitFor(() -> view(R.id.reservation_list_refresh).getVisibility() == View.VISIBLE);
	}

	/** Picks the day this many days from today in the date button's picker. */
	private void pick(int button, int days) {
		view(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		// Calendar months start at 0, as DatePickerDialog expects, so the fields pass straight
		// through.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled before the label is read.
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();
		// The button must show the picked day as MM/dd/yyyy.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day.getTime()), text(button));
	}
}
