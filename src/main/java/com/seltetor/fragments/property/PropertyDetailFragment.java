/*
 * Shows the inherited property screen, setting the title bar to the hotel name on resume only when
 * the activity reports none set yet, and reporting its own screen name.
 */
package com.seltetor.fragments.property;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;

/**
 * The property's details: the property screen under its own name.
 */
public class PropertyDetailFragment extends PropertyFragment {
	public static final String Tag = "Property-Detail";

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		if (!activity.getTitleBarWasSet())
			activity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyDetailFragment");
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
