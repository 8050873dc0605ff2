/*
 * Posts the given EmailParameters as the JSON body of the email call; the answer parses into
 * EmailResponse, which is a CallResult.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.EmailParameters;

public class EmailApi extends HotelApi {
	public EmailApi(Context context) {
		super(context);
	}

	public void sendEmail(EmailParameters parameters, HttpCallback callback) {
		send("email", parameters, EmailResponse.class, OBJ, callback);
	}

	public static class EmailResponse extends CallResult {
	}
}
