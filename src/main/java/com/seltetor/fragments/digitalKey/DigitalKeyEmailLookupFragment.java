/*
 * Takes the e-mail address the guest types and checks it. It then stores the address in the saved
 * reservation look-up, or in a new empty one, and hands off to
 * DigitalKeyDisclaimerFragment.sendCode with type 0. sendCode requests the code and moves on to
 * the confirmation screen.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Digital key by e-mail: the guest enters the reservation's e-mail address, which gets the
 * validation code.
 */
public class DigitalKeyEmailLookupFragment extends BaseFragment {
	/**
	 * Screen name of this fragment; it has no newInstance, so callers construct it directly.
	 */
	public static final String Tag = "Email Lookup";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		View view = inflater.inflate(R.layout.digital_key_email_lookup, container, false);
		SingleAppConfig config = SingleAppConfig.getInstance();
		((TextView) view.findViewById(R.id.digital_key_email_heading)).setTextColor(config.colorForKey("body_heading"));
		((TextView) view.findViewById(R.id.digital_key_email_text)).setTextColor(config.colorForKey("body_content"));
		TextView icon = view.findViewById(R.id.digital_key_email_icon);
		icon.setBackgroundColor(config.colorForKey("secondary_button_background"));
		icon.setTextColor(config.colorForKey("secondary_button_text"));
		// The glyph comes from an HTML character reference, decoded by Html.fromHtml.
		icon.setText(Html.fromHtml("&#xfd5e;"));
		EditText email = view.findViewById(R.id.digital_key_email_field);
		Button next = view.findViewById(R.id.digital_key_email_continue);
		next.setBackgroundColor(config.colorForKey("common_button_background"));
		next.setTextColor(config.colorForKey("common_button_text"));
		// The address is trimmed before the check, so spaces around it do not fail it.
		next.setOnClickListener(v -> sendCode(activity, email.getText().toString().trim()));
		Utils.applyScreenSettings(activity, activity.getMainLayout(), "DigitalKeyEmailLookupFragment");
		return view;
	}

	private void sendCode(MainActivity activity, String email) {
		// An invalid address stops here with an error dialog, and no request is sent.
		if (!Utils.validEmail(email)) {
			Prompt.showDialog(activity, getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
			return;
		}
		ReservationLookupData lookup = Utils.GetExistingReservationLookup(activity);
		// Without a saved look-up a blank one is used, so this path works with no reservation
		// saved; only the e-mail is filled in.
		if (lookup == null) {
			lookup = new ReservationLookupData();
		}
		lookup.setEmail(email);
		// Type 0 is e-mail in sendCode's numbering.
		DigitalKeyDisclaimerFragment.sendCode(activity, lookup, 0);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
