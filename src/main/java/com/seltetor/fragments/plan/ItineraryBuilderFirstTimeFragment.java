/*
 * Shows the itinerary intro with one themed button that navigates to "/explore-area" through the
 * activity; each resume sets the title bar to the itinerary-builder title over the hotel name.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.models.MenuItem;

/**
 * The itinerary's first-time intro, leading to the explore screen where listings are added.
 */
public class ItineraryBuilderFirstTimeFragment extends PlanBaseFragment {
	public static final String Tag = "Plan-Itinerary Welcome";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_plan_itinerary_first_time, container, false);
		View explore = v.findViewById(R.id.itinerary_explore);
		// The button colour comes from the app config each time the view is built, not from the
		// layout.
		explore.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		explore.setOnClickListener(b -> {
			// Navigation goes by link target, so a new MenuItem is filled with just the route
			// string.
			MenuItem item = new MenuItem();
			item.setLinkTarget("/explore-area");
			((MainActivity) getLifecycleActivity()).navigate(item);
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, true, getString(R.string.title_itinerary_builder), SingleAppConfig.getInstance().getHotelName(), "ItineraryBuilderFirstTimeFragment");
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
