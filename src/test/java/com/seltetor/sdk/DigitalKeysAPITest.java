/*
 * Walks the digital key flow against the stub server, switching between two devices through the
 * stored DEVICE_TOKEN. The holder validates the phone with a code read back from the server's sms
 * outbox, becomes key admin and creates an access code. A second device requests access and
 * redeems that code once. The holder then lists the second device and removes it.
 */
package com.seltetor.sdk;

import static com.seltetor.sdk.ApiCalls.context;
import static com.seltetor.sdk.ApiCalls.failure;
import static com.seltetor.sdk.ApiCalls.newDevice;
import static com.seltetor.sdk.ApiCalls.obj;
import static com.seltetor.sdk.ApiCalls.ok;
import static com.seltetor.sdk.ApiCalls.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.seltetor.models.CallResult;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DigitalKeysAPITest {
	private final DigitalKeysAPI api = new DigitalKeysAPI(context());

	@Test
	public void guestValidatesThePhoneSharesTheKeyAndRevokesIt() {
		String holder = newDevice();
		// Details that match no guest give an unsuccessful result rather than a failed call.
		DigitalKeyDeviceValidation none = obj(c -> api.sendDeviceValidation("HV1001", "Okafor", "Email", 0, "", "", c));
		assertFalse(none.getSuccess());
		DigitalKeyDeviceValidation sent = obj(c -> api.sendDeviceValidation("HV1001", "Marlow", "Sms", 1, "", "", c));
		assertTrue(sent.getMessage(), sent.getSuccess());
		List<JsonObject> texts = HotelApiServer.outbox("sms");
		JsonObject text = texts.get(texts.size() - 1);
		assertEquals("+1 207 555 0101", text.get("to").getAsString());
		// The code is every digit in the message text, taken by stripping all non-digits.
		String code = text.get("text").getAsString().replaceAll("\\D", "");

		// Prefixed zeros make a wrong code, which confirmation rejects.
		assertFalse(((DigitalKeyDeviceValidation) obj(c -> api.confirmDeviceValidation("HV1001", "000000" + code, "", "", c))).getSuccess());
		assertTrue(((DigitalKeyDeviceValidation) obj(c -> api.confirmDeviceValidation("HV1001", code, "", "", c))).getSuccess());
		ReservationDetail held = obj(c -> new ReservationsAPI(context()).reservationRetrieval("Marlow", "HV1001", "", c));
		assertTrue(held.getDigitalKeyStatus().getIsDigitalKeyAdmin());

		DigitalKeyRequestAccessResponse shared = obj(c -> api.getAccessCode("HV1001", "Marlow", c));
		// newDevice replaces the stored token, so the following calls come from the guest device,
		// which is refused the access code with 403.
		String guest = newDevice();
		assertTrue(failure(c -> api.getAccessCode("HV1001", "Marlow", c)).startsWith("403"));
		DigitalKeyRequestAccessResponse asked = obj(c -> api.requestDigitalKeyAccess("Tom Marlow", "HV1001", c));
		assertTrue(asked.getMessage().length() > 0);
		DigitalKeyConfirmAccessCodeResponse loaded = obj(c -> api.confirmAccessCode(shared.getAccessCode(), "", c));
		assertTrue(loaded.getIsValidCode());
		assertEquals("512", loaded.getReservation().getRoomNumber());
		assertTrue(loaded.getReservation().getDigitalKeyStatus().getDeviceHasDigitalKey());
		assertFalse(loaded.getReservation().getDigitalKeyStatus().getIsDigitalKeyAdmin());
		// Redeeming the same code a second time is rejected, so a code works only once.
		assertFalse(((DigitalKeyConfirmAccessCodeResponse) obj(c -> api.confirmAccessCode(shared.getAccessCode(), "", c))).getIsValidCode());
		// The guest may not remove the holder's device.
		assertTrue(failure(c -> api.deleteDeviceForReservation("HV1001", holder, c)).startsWith("403"));

		// Switching back to the holder: the list shows only the guest's device, and after the
		// delete it is empty.
		save("DEVICE_TOKEN", holder);
		List<DigitalKeyReservation> keys = ok(c -> api.getDevicesForReservation("HV1001", c)).getList();
		assertEquals(1, keys.size());
		assertEquals(guest, keys.get(0).getDeviceToken());
		assertTrue(((CallResult) obj(c -> api.deleteDeviceForReservation("HV1001", guest, c))).isSuccess());
		assertTrue(ok(c -> api.getDevicesForReservation("HV1001", c)).getList().isEmpty());
	}
}
