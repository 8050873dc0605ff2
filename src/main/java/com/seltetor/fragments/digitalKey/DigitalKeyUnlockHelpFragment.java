/*
 * Shows a help image, whose URL comes from the digital-key config, along with a skip check box and
 * a continue button. Universal Image Loader loads the image. Continue stores the check box state
 * under DIGITAL_KEY_SKIP_INSTRUCTIONS and opens DigitalKeySuccessFragment with keyReady true.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.Utils;

/**
 * How to open the door with the digital key, shown before the key until the guest skips it.
 */
public class DigitalKeyUnlockHelpFragment extends BaseFragment {
	/**
	 * Returned as the screen name.
	 */
	public static final String Tag = "Help";

	public static DigitalKeyUnlockHelpFragment newInstance() {
		return new DigitalKeyUnlockHelpFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getLifecycleActivity();
		View view = inflater.inflate(R.layout.digital_key_unlock_help, container, false);
		SingleAppConfig config = SingleAppConfig.getInstance();
		((TextView) view.findViewById(R.id.digital_key_help_heading)).setTextColor(config.colorForKey("body_heading"));
		// The image loads in the background into the view, after this method has returned.
		ImageLoader.getInstance().displayImage(config.getDigitalKeyConfig().getDigitalKeyHelpImageUrl(),
				(ImageView) view.findViewById(R.id.digital_key_help_image));
		CheckBox skip = view.findViewById(R.id.digital_key_help_skip);
		skip.setTextColor(config.colorForKey("body_content"));
		Button next = view.findViewById(R.id.digital_key_help_continue);
		next.setBackgroundColor(config.colorForKey("common_button_background"));
		next.setTextColor(config.colorForKey("common_button_text"));
		next.setOnClickListener(v -> {
			// The state is saved whether the box is checked or not, so leaving it unchecked clears
			// an earlier skip.
			Utils.saveSharePersistentBoolean(activity, "DIGITAL_KEY_SKIP_INSTRUCTIONS", skip.isChecked());
			// Continuing from help always means the key is ready, hence true.
			activity.startFragment(DigitalKeySuccessFragment.newInstance(true), DigitalKeySuccessFragment.Tag, null, null, null);
		});
		// As in the other key screens, the settings go to the activity's main layout.
		Utils.applyScreenSettings(activity, activity.getMainLayout(), "DigitalKeyUnlockHelpFragment");
		return view;
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
