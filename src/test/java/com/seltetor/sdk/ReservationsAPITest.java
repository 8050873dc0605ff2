/*
 * Exercises ReservationsAPI, FolioChargesAPI and EmailApi, with newDevice called before each test.
 * The tests check that a reservation is found only by its matching last name and confirmation
 * number, and that saved lookups are listed only for the device that saved them. They also check
 * that a member's stays are filtered by token and date range and that folio charges need the
 * matching reservation. Finally, they check where emails go by reading the recipients of
 * HotelApiServer's email outbox.
 */
package com.seltetor.sdk;

import static com.seltetor.sdk.ApiCalls.context;
import static com.seltetor.sdk.ApiCalls.failure;
import static com.seltetor.sdk.ApiCalls.newDevice;
import static com.seltetor.sdk.ApiCalls.obj;
import static com.seltetor.sdk.ApiCalls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltetor.models.EmailParameters;
import com.seltetor.models.FolioCharge;
import com.seltetor.models.FolioChargesResult;
import com.seltetor.models.GetReservationLookupsResult;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationResult;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReservationsAPITest {
	private final ReservationsAPI api = new ReservationsAPI(context());

	@Before
	public void device() {
		newDevice();
	}

	@Test
	public void reservationIsFoundOnlyByItsLastNameAndConfirmationNumber() {
		// The name has a trailing space and the confirmation number is lower case, yet HV1001 is
		// still expected to match. So the lookup must tolerate both.
		ReservationDetail found = obj(c -> api.reservationRetrieval("marlow ", "hv1001", "", c));
		assertEquals("HV1001", found.getConfirmationNumber());
		assertEquals("InHouse", found.getReservationStatus());
		assertEquals(512, found.getRoomId());
		assertFalse(found.getDigitalKeyStatus().getDeviceHasDigitalKey());
		assertEquals("Change my stay", found.getChangeReservationButtonLabel());
		assertNotNull(found.getTracNcareLinks().getGuestService());

		// A wrong last name for an existing confirmation number returns a detail with empty fields
		// and a not-found message, rather than a failed call.
		ReservationDetail wrongName = obj(c -> api.reservationRetrieval("Okafor", "HV1001", "", c));
		assertNull(wrongName.getLastName());
		assertTrue(wrongName.getBookingNotFoundMessage().length() > 0);
	}

	@Test
	public void lookupsAreSavedForTheDeviceThatMadeThem() {
		ReservationDetail found = obj(c -> api.reservationRetrieval("Marlow", "HV2002", "", c));
		// reservationLookupSave takes no callback, so the test polls with waitFor until the
		// retrieved list holds exactly one lookup.
		api.reservationLookupSave(found);
		// This is a one-element array so the lambda given to waitFor can keep the last result it
		// fetched for the assertions that follow.
		GetReservationLookupsResult[] mine = new GetReservationLookupsResult[1];
		waitFor(() -> (mine[0] = obj(c -> api.reservationLookupsRetrieval(c))).getReservationLookups().size() == 1);
		assertEquals("HV2002", mine[0].getReservationLookups().get(0).getConfirmationNumber());
		assertEquals("Marlow", mine[0].getReservationLookups().get(0).getLastName());

		// A new device must see an empty list, which shows saved lookups are kept per device
		// rather than shared.
		newDevice();
		assertTrue(((GetReservationLookupsResult) obj(c -> api.reservationLookupsRetrieval(c))).getReservationLookups().isEmpty());
	}

	@Test
	public void loggedInMemberListsTheirStaysInTheDateRange() {
		MemberInfo member = obj(c -> new MembersAPI(context()).memberLogin("ada.marlow", "harbour-2041", c));
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		Date today = new Date();
		// This is 30 days ahead: 30 × 86,400,000 ms = 2,592,000,000. The L suffix keeps the
		// product in long arithmetic, because that value exceeds int's maximum of 2,147,483,647.
		String inAMonth = day.format(new Date(today.getTime() + 30L * 86_400_000));

		ReservationResult stays = obj(c -> api.reservationList(member.getToken(), day.format(today), inAMonth, c));
		assertEquals(2, stays.getReservations().size());
		assertEquals("HV1001", stays.getReservations().get(0).getConfirmationNumber());
		// A range covering only the day a month out holds neither of the two stays.
		ReservationResult later = obj(c -> api.reservationList(member.getToken(), inAMonth, inAMonth, c));
		assertTrue(later.getReservations().isEmpty());
		// An unknown token fails the call with a message starting with 401, instead of returning
		// an empty list.
		assertTrue(failure(c -> api.reservationList("not-a-token", day.format(today), inAMonth, c)).startsWith("401"));
	}

	@Test
	public void folioChargesNeedTheMatchingReservation() {
		FolioChargesAPI folio = new FolioChargesAPI(context());
		FolioChargesResult charges = obj(c -> folio.getFolioCharges("HV1001", "Marlow", c));
		// Sums every folio line. The totals are then compared with a 0.001 tolerance because the
		// amounts are doubles.
		double charged = 0, paid = 0;
		for (FolioCharge charge : charges.getFolioCharges()) {
			charged += charge.getAmountCharged();
			paid += charge.getAmountPaid();
		}
		assertEquals(473.5, charged, 0.001);
		assertEquals(289.0, paid, 0.001);
		// The same confirmation number with another last name fails with 404. This differs from
		// reservationRetrieval, which returns an empty detail instead.
		assertTrue(failure(c -> folio.getFolioCharges("HV1001", "Okafor", c)).startsWith("404"));
	}

	@Test
	public void emailsGoToTheGuestOrTheConciergeThroughTheOutbox() {
		EmailApi email = new EmailApi(context());
		EmailParameters list = new EmailParameters();
		list.setEmailType("PackingList");
		list.setEmailAddress("ada.marlow@mail.example");
		assertTrue(((EmailApi.EmailResponse) obj(c -> email.sendEmail(list, c))).isSuccess());
		// An address with no @ or domain makes sendEmail answer with isSuccess false rather than
		// fail the call.
		list.setEmailAddress("ada.marlow");
		assertFalse(((EmailApi.EmailResponse) obj(c -> email.sendEmail(list, c))).isSuccess());

		// A ConciergeRequest sets no address of its own. It is accepted only when the confirmation
		// number and last name match a reservation.
		EmailParameters request = new EmailParameters();
		request.setEmailType("ConciergeRequest");
		request.setDataToSend("A table for two at eight, please.");
		request.setConfirmationNumber("HV1001");
		request.setLastName("Marlow");
		assertTrue(((EmailApi.EmailResponse) obj(c -> email.sendEmail(request, c))).isSuccess());
		request.setLastName("Okafor");
		assertFalse(((EmailApi.EmailResponse) obj(c -> email.sendEmail(request, c))).isSuccess());

		// Joins the recipients in outbox order, each followed by a semicolon, such as a;b;. The
		// check below therefore needs the guest delivery followed directly by the concierge one.
		// It would fail if either refused send had added an entry between them.
		String to = HotelApiServer.outbox("email").stream().map(m -> m.get("to").getAsString()).reduce("", (a, b) -> a + b + ";");
		// The joined string is passed as the assertion message, so a failure prints every
		// recipient.
		assertTrue(to, to.contains("ada.marlow@mail.example;concierge@harbourview.example;"));
	}
}
