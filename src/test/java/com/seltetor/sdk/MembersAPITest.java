/*
 * Checks the member sign-in cycle through MembersAPI on a fresh device. A wrong password fails
 * with 401, and a correct login returns the member's details and two distinct tokens. Those tokens
 * validate only for the member reference that owns them. After logout the same tokens no longer
 * validate, and a second logout reports no success.
 */
package com.seltetor.sdk;

import static com.seltetor.sdk.ApiCalls.context;
import static com.seltetor.sdk.ApiCalls.failure;
import static com.seltetor.sdk.ApiCalls.newDevice;
import static com.seltetor.sdk.ApiCalls.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltetor.models.CallResult;
import com.seltetor.models.MemberInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembersAPITest {
	@Test
	public void loginIssuesTokensThatValidateUntilLogout() {
		newDevice();
		MembersAPI api = new MembersAPI(context());
		assertTrue(failure(c -> api.memberLogin("ada.marlow", "wrong", c)).startsWith("401"));

		// The name is capitalised here, while the failing attempt above used lower case. So the
		// name match is expected to ignore case, and only the password caused the 401.
		MemberInfo member = obj(c -> api.memberLogin("Ada.Marlow", "harbour-2041", c));
		assertEquals("M-2041", member.getMemberReference());
		assertEquals("Ada", member.getFirstName());
		assertNotEquals(member.getToken(), member.getMemberAuthToken());
		// The expiration is a local date-time string with no zone offset and no fractional
		// seconds.
		assertTrue(member.getMemberAuthTokenExpiration().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

		MemberInfo valid = obj(c -> api.memberValidate(member.getToken(), member.getMemberAuthToken(), "M-2041", c));
		assertEquals(member.getMemberAuthToken(), valid.getMemberAuthToken());
		// A valid token pair paired with another member's reference still returns a result object,
		// not a failure, but that object carries no auth token.
		MemberInfo otherMember = obj(c -> api.memberValidate(member.getToken(), member.getMemberAuthToken(), "M-9999", c));
		assertNull(otherMember.getMemberAuthToken());

		assertTrue(((CallResult) obj(c -> api.logout(member.getToken(), c))).isSuccess());
		MemberInfo ended = obj(c -> api.memberValidate(member.getToken(), member.getMemberAuthToken(), "M-2041", c));
		assertNull(ended.getMemberAuthToken());
		assertTrue(ended.getUserMessage().length() > 0);
		// Ending a session that has already ended is expected to come back as a result with
		// isSuccess false, not as a failed call.
		assertFalse(((CallResult) obj(c -> api.logout(member.getToken(), c))).isSuccess());
	}
}
