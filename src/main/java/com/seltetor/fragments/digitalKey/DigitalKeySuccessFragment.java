/*
 * Builds one screen for two outcomes, chosen by the keyReady argument. True shows the success
 * heading and text; false shows the revoke heading with the nothing-to-revoke text. The add button
 * appears whenever key sharing is enabled in the digital-key config. The revoke button appears
 * only when sharing is enabled and a key is ready.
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
import com.seltetor.utils.Utils;

/**
 * The key is ready on this phone, or there is no other key to revoke; from here the guest shares
 * or revokes keys when key sharing is on.
 */
public class DigitalKeySuccessFragment extends BaseFragment {
	public static final String Tag = "Success";

	/**
	 * Use this factory: onCreateView reads keyReady from the arguments set here, and a fragment
	 * built without them has none.
	 */
	public static DigitalKeySuccessFragment newInstance(boolean keyReady) {
		DigitalKeySuccessFragment fragment = new DigitalKeySuccessFragment();
		Bundle args = new Bundle();
		args.putBoolean("keyReady", keyReady);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		View view = inflater.inflate(R.layout.digital_key_success, container, false);
		boolean keyReady = getArguments().getBoolean("keyReady");
		SingleAppConfig config = SingleAppConfig.getInstance();
		boolean sharing = config.getDigitalKeyConfig().getEnableKeySharing();
		TextView heading = view.findViewById(R.id.digital_key_success_heading);
		heading.setText(keyReady ? R.string.digital_key_success_heading : R.string.digital_key_revoke);
		heading.setTextColor(config.colorForKey("body_heading"));
		TextView text = view.findViewById(R.id.digital_key_success_text);
		text.setText(keyReady ? R.string.digital_key_success_text : R.string.digital_key_nothing_to_revoke);
		text.setTextColor(config.colorForKey("body_content"));
		Button add = view.findViewById(R.id.digital_key_success_add);
		add.setVisibility(sharing ? View.VISIBLE : View.GONE);
		// This tag string matches DigitalKeyAddFragment.Tag.
		add.setOnClickListener(v -> activity.startFragment(DigitalKeyAddFragment.newInstance(), "Add Key", null, null, null));
		Button revoke = view.findViewById(R.id.digital_key_success_revoke);
		// Example: with sharing on and keyReady false, only the add button shows, since there is
		// nothing to revoke.
		revoke.setVisibility(sharing && keyReady ? View.VISIBLE : View.GONE);
		revoke.setOnClickListener(v -> activity.startFragment(DigitalKeyRevokeFragment.newInstance(), DigitalKeyRevokeFragment.Tag, null, null, null));
		// Both buttons get the button colours even when hidden, so the loop needs no visibility
		// check.
		for (Button button : new Button[] {add, revoke}) {
			button.setBackgroundColor(config.colorForKey("common_button_background"));
			button.setTextColor(config.colorForKey("common_button_text"));
		}
		// Screen settings are applied to the activity's main layout, not to this view.
		Utils.applyScreenSettings(activity, activity.getMainLayout(), "DigitalKeySuccessFragment");
		return view;
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
