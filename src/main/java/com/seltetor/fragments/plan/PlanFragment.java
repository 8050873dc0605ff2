/*
 * Shows the plan hub's two themed buttons, both handled by this fragment's onClick, which turns
 * the tapped button into a route for the activity to navigate to; each resume sets the hub title
 * over the hotel name.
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
 * The plan hub: links to the packing list and the itinerary.
 */
public class PlanFragment extends PlanBaseFragment implements View.OnClickListener {
	public static final String Tag = "Plan";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_plan, container, false);
		// Both buttons get the same colour and the same listener; onClick tells them apart by view
		// id.
		for (int id : new int[]{R.id.plan_packing_list, R.id.plan_itinerary}) {
			View button = v.findViewById(id);
			button.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
			button.setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, true, getString(R.string.plan_hub_title), SingleAppConfig.getInstance().getHotelName(), "PlanFragment");
	}

	@Override
	public void onClick(View v) {
		MenuItem item = new MenuItem();
		// Any id other than the packing-list button maps to "/my-itinerary", so a third button
		// added to the loop would also open the itinerary.
		item.setLinkTarget(v.getId() == R.id.plan_packing_list ? "/packing-list" : "/my-itinerary");
		((MainActivity) getLifecycleActivity()).navigate(item);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
