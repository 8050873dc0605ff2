/*
 * Logs a member in, checks a member's tokens and logs out through the hotel API. Login and
 * validate answer with MemberInfo, and logout answers with a CallResult.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.MemberInfo;

public class MembersAPI extends HotelApi {
	public MembersAPI(Context context) {
		super(context);
	}

	public void memberLogin(String userName, String password, HttpCallback callback) {
		// The user name and password go in the JSON body of a POST, and nothing is cached.
		send("members/login", args("userName", userName, "password", password), MemberInfo.class, OBJ, callback);
	}

	public void memberValidate(String token, String memberAuthToken, String memberReference, HttpCallback callback) {
		send("members/validate", args("token", token, "memberAuthToken", memberAuthToken, "memberReference", memberReference),
				MemberInfo.class, OBJ, callback);
	}

	public void logout(String token, HttpCallback callback) {
		send("members/logout", args("token", token), CallResult.class, OBJ, callback);
	}
}
