/*
 * Handles the share button. It reads the saved reservation look-up and asks DigitalKeysAPI for an
 * access code by confirmation number and last name. On success it opens the system share chooser
 * with a text holding the hotel name and the code, and pushes DigitalKeyAddSuccessFragment. On
 * failure a dialog shows the server's user message, or the raw message when that cannot be parsed.
 */
package com.seltetor.fragments.digitalKey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Shares the room key: gets an access code for the reservation and hands it to a share app; the
 * other guest loads the key with that code.
 */
public class DigitalKeyAddFragment extends BaseFragment {
	/**
	 * Serves as both the screen name and the fragment tag; DigitalKeySuccessFragment starts this
	 * screen with the same literal string.
	 */
	public static final String Tag = "Add Key";

	public static DigitalKeyAddFragment newInstance() {
		return new DigitalKeyAddFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		View view = inflater.inflate(R.layout.digital_key_add, container, false);
		SingleAppConfig config = SingleAppConfig.getInstance();
		((TextView) view.findViewById(R.id.digital_key_add_heading)).setTextColor(config.colorForKey("body_heading"));
		((TextView) view.findViewById(R.id.digital_key_add_text)).setTextColor(config.colorForKey("body_content"));
		Button share = view.findViewById(R.id.digital_key_add_share);
		share.setBackgroundColor(config.colorForKey("common_button_background"));
		share.setTextColor(config.colorForKey("common_button_text"));
		// The activity is captured at view creation and reused in every later callback.
		share.setOnClickListener(v -> shareKey(activity));
		Utils.applyScreenSettings(activity, activity.getMainLayout(), "DigitalKeyAddFragment");
		return view;
	}

	private void shareKey(MainActivity activity) {
		ReservationLookupData lookup = Utils.GetExistingReservationLookup(activity);
		// The progress dialog stays up until a response arrives; the success path closes it first.
		Progresser.show(activity, getString(R.string.prompt_getting_data));
		new DigitalKeysAPI(activity).getAccessCode(lookup.getConfirmationNumber(), lookup.getLastName(), new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				Progresser.close();
				DigitalKeyRequestAccessResponse response = (DigitalKeyRequestAccessResponse) result.getObj();
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
						getString(R.string.digital_key_share_text, SingleAppConfig.getInstance().getHotelName(), response.getAccessCode()));
				// The chooser opens over the app while the success screen is pushed beneath it, so
				// the guest lands there on return.
				activity.startActivity(Intent.createChooser(send, getString(R.string.digital_key_share)));
				activity.startFragment(DigitalKeyAddSuccessFragment.newInstance(), DigitalKeyAddSuccessFragment.Tag, null, null, null);
			}

			@Override
			public void onFailure(int statusCode, String message) {
				// The base callback's failure handling runs before the dialog is shown.
				super.onFailure(statusCode, message);
				String text = message;
				// The body is tried as UserMessage JSON; a parse error, or a null result from an
				// empty or null body, throws here and leaves the raw message.
				try {
					text = new Gson().fromJson(message, UserMessage.class).getUserMessage();
				} catch (RuntimeException e) {
				}
				Prompt.showDialog(activity, getString(R.string.prompt_failed), text);
			}
		});
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
