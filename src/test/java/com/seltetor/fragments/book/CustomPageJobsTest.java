/*
 * Robolectric tests for the screen that shows a web page in a WebView. They check which URL each
 * app link loads, how links followed inside the page are caught, a login driven through JavaScript
 * alerts, the photo chooser when the camera permission is refused, and downloads. Each test calls
 * start() first. It then reaches a page through opened (in-app navigation) or deepLink (a VIEW
 * intent). Both wait in page() until a fresh CustomPageLinkFragment has a WebView with a loaded
 * URL. follow hands a URL to that page's WebViewClient as if the user tapped a link.
 */
package com.seltetor.fragments.book;

import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.seltetor.App;
import com.seltetor.R;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomPageJobsTest {
	/**
	 * The running app for the current test; it is set only by start(), so every test must call
	 * start() before any helper.
	 */
	private App app;
	/**
	 * Base of the platform's web pages that the expected URLs are built on.
	 */
	private String web;

	private void start() {
		app = App.start();
		// String.replace swaps every "/api/" in the configured base for "/web/", so a base ending
		// in /api/ becomes one ending in /web/.
		web = Utils.getProperties().getProperty("ApiBaseUrl").replace("/api/", "/web/");
	}

	/** Pages left loading keep the progress dialog up; it must not outlive the test's window. */
	@After
	public void closeProgress() {
		Progresser.close();
	}

	/** The reservation look-up a guest made before. */
	private void lookUp() {
		// Saving the look-up before navigating is what makes later links carry HV1001 and Marlow;
		// eachPageTypeLoadsItsUrl compares the URLs before and after this call.
		ReservationLookupData data = new ReservationLookupData();
		data.setLastName("Marlow");
		data.setConfirmationNumber("HV1001");
		Utils.saveReservationLookup(app.activity(), data);
	}

	/** The web view of the page that replaced the screen before. */
	private WebView page(Fragment before) {
		// Requiring a screen other than before keeps an already showing page of the same type from
		// being taken; callers pass null to accept the current page. The view must also be
		// non-null, because findViewById runs on it next.
		waitFor(() -> app.screen() != before && app.screen() instanceof CustomPageLinkFragment && app.screen().getView() != null);
		WebView view = app.screen().getView().findViewById(R.id.webview);
		// Returning only once loadUrl has been called lets callers read the URL straight away.
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		return view;
	}

	/**
	 * Records the current screen first, so page() waits for the new page and not the old one;
	 * returns the URL that page loaded.
	 */
	private String opened(String link) {
		Fragment before = app.screen();
		app.navigate(link, "CustomPageLinkFragment");
		return shadowOf(page(before)).getLastLoadedUrl();
	}

	private String deepLink(String link) {
		Fragment before = app.screen();
		// The link is appended without encoding, so callers encode any link that has its own query
		// (such as url=...) to keep it inside the link parameter.
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=" + link)));
		return shadowOf(page(before)).getLastLoadedUrl();
	}

	/**
	 * True when the client handles the URL itself, for example by opening an app screen or the
	 * dialer. False when it lets the WebView load it.
	 */
	private boolean follow(String url) {
		WebView view = page(null);
		// The request is built by hand as a main-frame GET with a user gesture and no headers,
		// because the test has no real click to produce one.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
	}

	/** Opens a page that logs in from the web and answers its two alerts; the page's own alerts around them are shown. */
	private void pageLogin(String user, String password) {
		opened("/golf");
		WebView view = page(null);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		// False from onJsAlert means the client leaves the alert to the default handling, so the
		// page's own greeting is shown.
		assertFalse(chrome.onJsAlert(view, web, "Welcome", new JsResult(r -> {})));
		// Following the digital-key login link makes the app load a javascript: URL that reports
		// the passLogin element through an alert.
		follow(web + "account/mobileAppLoginDigitalKey");
		assertEquals("javascript:alert(document.getElementById('passLogin').innerHTML)", shadowOf(view).getLastLoadedUrl());
		// The next two alerts carry the user name and then the password, and the client consumes
		// both (true).
		assertTrue(chrome.onJsAlert(view, web, user, new JsResult(r -> {})));
		assertTrue(chrome.onJsAlert(view, web, password, new JsResult(r -> {})));
		// After the credentials, alerts pass through again.
		assertFalse(chrome.onJsAlert(view, web, "Signing in", new JsResult(r -> {})));
	}

	@Test
	public void eachPageTypeLoadsItsUrl() {
		start();
		assertEquals(web + "booking", opened("/book"));
		assertEquals(web + "golf", opened("/golf"));
		assertEquals(web + "weather", opened("/weather"));
		assertEquals(web + "register?source=app", opened("/register-now"));
		// An absolute outside URL is loaded as given.
		assertEquals("https://example.org/page", opened("https://example.org/page"));
		// the device token goes only to the hotel platform's own pages
		assertEquals(web + "spa?appAppendedDeviceType=android&appAppendedDeviceId=&appAppendedDeviceToken="
				+ Utils.getSharePersistent(app.activity(), "DEVICE_TOKEN"), deepLink(Uri.encode("/go-to-website?url=" + web + "spa")));
		// Even an outside site gets the device parameter names; only the token value is left
		// empty. The device id is empty in both deep links.
		assertEquals("https://example.org?appAppendedDeviceType=android&appAppendedDeviceId=&appAppendedDeviceToken=",
				deepLink(Uri.encode("/go-to-website?url=https://example.org")));

		// From here on the saved look-up adds the confirmation number, and for registration the
		// last name as well.
		lookUp();
		assertEquals(web + "register?source=app&lookupConfirmationNumber=HV1001&lookupLastName=Marlow", opened("/register-now"));
		assertEquals(web + "services?res=HV1001", opened("/book-services"));
		// The welcome URL is built from the hotel code, the look-up values in the link and the
		// stored registration id.
		String welcome = web + "welcome?hotel=harbour&confirmationnumber=HV1001&lastname=Marlow&deviceType=android&deviceId="
				+ Utils.getSharePersistent(app.activity(), "registration_id");
		// The link's own query may start with "?", with "&", or be fully encoded; each form must
		// give the same URL.
		assertEquals(welcome, deepLink("/welcomepacket?confirmationnumber=HV1001&lastname=Marlow"));
		assertEquals(welcome, deepLink("/welcomepacket&confirmationnumber=HV1001&lastname=Marlow"));
		assertEquals(welcome, deepLink(Uri.encode("/welcomepacket?confirmationnumber=HV1001&lastname=Marlow")));
	}

	@Test
	public void interceptedLinksLeadWhereTheySay() {
		start();
		lookUp();
		// Each pair is a path and the screen it should open. The x?link= entries are routed by
		// their link parameter, not by their path.
		String[][] links = {{"stay/digitalKey", "ReservationFragment"}, {"stay/folioCharges", "FolioChargesListFragment"},
				{"x?link=/appBack", "FolioChargesListFragment"}, {"account/mobileAppLogin", "LoginFragment"}, {"x?link=/home", "HomeFragment"}};
		for (String[] link : links) {
			// The page is opened again each time, because following a link moved the app away from
			// it.
			opened("/golf");
			app.opens(link[0], link[1], () -> follow(web + link[0]));
		}
		opened("/golf");
		app.opens("tel:", Intent.ACTION_DIAL, () -> assertTrue(follow("tel:+12075550101")));
		// Following a platform page returns true yet stays in the same WebView, whose last loaded
		// URL becomes that page.
		assertTrue(follow(web + "spa"));
		assertEquals(web + "spa", shadowOf(page(null)).getLastLoadedUrl());

		// the app's own scheme with no app to open it, and the check-in saved as a picture: the page stays usable
		shadowOf(app.activity().getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric finds no activity for the custom scheme. Both links
		// must still return true without leaving the progress dialog up.
		for (String link : new String[]{"metropolitan://open", web + "stay/save-check-in-to-camera-roll"}) {
			assertTrue(link, follow(link));
			assertFalse(link, Progresser.isProgressDialogShowing());
		}
	}

	@Test
	public void pageLoginSignsTheMemberInOrOpensTheKey() {
		start();
		// Empty credentials open the key screen. A wrong password shows the error alert and leaves
		// the member logged out. The right one logs in and moves to the reservation list.
		pageLogin("", "");
		waitFor(() -> app.screen().getClass().getSimpleName().equals("ReservationFragment"));

		pageLogin("ada.marlow", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The user name or password is not correct.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(Utils.isLogin(app.activity()));

		pageLogin("ada.marlow", "harbour-2041");
		waitFor(() -> Utils.isLogin(app.activity()) && app.screen().getClass().getSimpleName().equals("ReservationListFragment"));
		// Once logged in, the booking link carries the member number.
		assertEquals(web + "booking?member=M-2041", opened("/book"));
	}

	@Test
	public void photoUploadIsAnsweredWhenTheCameraIsRefused() {
		start();
		Fragment before = app.screen();
		// The fragment is started directly with the express check-in type, since no link is used
		// here.
		app.activity().startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_EXPRESS_CHECK_IN, web + "checkin"), "Custom-From Link", null, null, null);
		WebView view = page(before);
		List<Uri[]> answers = new ArrayList<>();
		// True from onShowFileChooser means the client has taken the callback and will answer it
		// later, here after the permission result.
		assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, answers::add, null));
		ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
		// Every requested permission is answered as denied, whatever the fragment asked for.
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		app.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		// Idling the main looper runs the work the result handler posted before answers is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one answer, null, tells the WebView that no file was chosen.
		assertEquals(Collections.singletonList(null), answers);
	}

	@Test
	public void dataDownloadIsSavedAndOffered() throws Exception {
		start();
		opened("/golf");
		WebView view = page(null);
		// A normal http download starts no activity.
		shadowOf(view).getDownloadListener().onDownloadStart(web + "menu.pdf", "", "", "application/pdf", 5);
		assertNull(shadowOf(app.activity()).getNextStartedActivity());

		// A base64 data URL is decoded, saved under the files directory and offered through a
		// chooser.
		shadowOf(view).getDownloadListener().onDownloadStart("data:application/pdf;base64,SGVsbG8=", "", "", "application/pdf", 5);
		Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("com.seltetor.images.fileprovider", open.getData().getAuthority());
		assertEquals("application/pdf", open.getType());
		// The file is found by the content URI's last path segment in getFilesDir(), and its bytes
		// must be the decoded payload.
		assertEquals("Hello", new String(Files.readAllBytes(new File(app.activity().getFilesDir(), open.getData().getLastPathSegment()).toPath())));
	}
}
