/*
 * On each click, opens the dialer with the given number filled in.
 */
package com.seltetor.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with a phone number.
 */
public class OnCallListener implements View.OnClickListener {
	private final Context context;
	private final String phone;

	public OnCallListener(Context context, String phone) {
		this.context = context;
		this.phone = phone;
	}

	@Override
	public void onClick(View v) {
		// ACTION_DIAL only fills in the dialer without placing the call, so no call permission is
		// needed.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}
}
