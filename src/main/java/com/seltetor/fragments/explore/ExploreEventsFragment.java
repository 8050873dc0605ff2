/*
 * Keeps its parent's events list and, after the parent has resumed, puts the hotel name in the
 * title bar if the activity reports none set yet.
 */
package com.seltetor.fragments.explore;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;

/**
 * The area's events (the events list of ExploreEventsFragmentV2 without a live tile).
 */
public class ExploreEventsFragment extends ExploreEventsFragmentV2 {
	public static final String Tag = "Explore Area-Events";

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		if (!activity.getTitleBarWasSet())
			activity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ExploreEventsFragment");
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
