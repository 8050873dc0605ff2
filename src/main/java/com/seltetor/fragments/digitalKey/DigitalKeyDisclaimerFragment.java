/*
 * Offers an e-mail and an SMS button for the saved reservation look-up, hides each one whose
 * address is empty, and routes a tap to sendCode with type 0 or 1. sendCode is also used by
 * DigitalKeyEmailLookupFragment. It stores the type in the look-up, saves it and requests the
 * device validation. On a successful reply it opens DigitalKeyConfirmationFragment; otherwise it
 * shows the reply's message.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import org.apache.commons.lang3.StringUtils;

/**
 * The digital-key disclaimer, where the guest chooses to get the validation code by e-mail or SMS.
 */
public class DigitalKeyDisclaimerFragment extends BaseFragment implements View.OnClickListener {
	public static final String Tag = "Disclaimer";

	/**
	 * Read once per view creation and shared by the clicks of both buttons.
	 */
	private ReservationLookupData lookup;

	public static DigitalKeyDisclaimerFragment newInstance() {
		return new DigitalKeyDisclaimerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		View view = inflater.inflate(R.layout.digital_key_disclaimer, container, false);
		lookup = Utils.GetExistingReservationLookup(activity);
		SingleAppConfig config = SingleAppConfig.getInstance();
		((TextView) view.findViewById(R.id.digital_key_disclaimer_heading)).setTextColor(config.colorForKey("body_heading"));
		((TextView) view.findViewById(R.id.digital_key_disclaimer_text)).setTextColor(config.colorForKey("body_content"));
		showButton(view.findViewById(R.id.digital_key_disclaimer_email), lookup.getEmail());
		showButton(view.findViewById(R.id.digital_key_disclaimer_sms), lookup.getPhone());
		Utils.applyScreenSettings(activity, activity.getMainLayout(), "DigitalKeyDisclaimerFragment");
		return view;
	}

	private void showButton(Button button, String address) {
		button.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		button.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		// An empty or null address hides the button, so the guest sees only the channels the
		// reservation has.
		button.setVisibility(StringUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
		// One listener, this fragment, serves both buttons; onClick tells them apart by id.
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the e-mail button's counts as SMS.
		sendCode((MainActivity) getLifecycleActivity(), lookup, v.getId() == R.id.digital_key_disclaimer_email ? 0 : 1);
	}

	/**
	 * Sends the validation code for the look-up by e-mail (type 0) or SMS (1), then opens the
	 * confirmation screen.
	 */
	static void sendCode(MainActivity activity, ReservationLookupData lookup, int type) {
		// The type is stored and the look-up saved before the request, so the saved copy holds the
		// choice even if the call fails.
		lookup.setDigitalKeyValidationType(type);
		Utils.saveReservationLookup(activity, lookup);
		Progresser.show(activity, activity.getString(R.string.prompt_getting_data));
		// The channel goes both as a name and as the numeric type, and the e-mail address is sent
		// for either channel.
		new DigitalKeysAPI(activity).sendDeviceValidation(lookup.getConfirmationNumber(), lookup.getLastName(), type == 0 ? "Email" : "Sms",
				type, Utils.getSharePersistent(activity, "MEMBER_REFERENCE"), lookup.getEmail(), new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				Progresser.close();
				DigitalKeyDeviceValidation response = (DigitalKeyDeviceValidation) result.getObj();
				// A reply can reach onSuccess yet carry success false; that case stays on this
				// screen and shows the server's message.
				if (response.getSuccess()) {
					activity.startFragment(DigitalKeyConfirmationFragment.newInstance(), DigitalKeyConfirmationFragment.Tag, null, null, null);
				} else {
					Prompt.showDialog(activity, activity.getString(R.string.prompt_failed), response.getMessage());
				}
			}
		});
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
