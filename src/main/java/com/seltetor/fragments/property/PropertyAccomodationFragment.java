/*
 * Reuses the local-info listing screen, built with "accommodations" and "Property-Accomodation" as
 * its constructor arguments, adding the share button on top.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.explore.ExploreLocalInfoFragment;
import com.seltetor.utils.Utils;

/**
 * The property's accommodations, as listings, with a share button when
 * SHOW_ACCOMMODATIONS_SHARE_BUTTON is set.
 */
public class PropertyAccomodationFragment extends ExploreLocalInfoFragment {
	public PropertyAccomodationFragment() {
		super("accommodations", "Property-Accomodation");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent builds the view; listings_share is only looked up in it, so the parent's
		// layout must contain that id.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The button is only made visible here, so with the flag off it keeps the visibility the
		// layout gives it.
		if (Utils.getSharePersistentBoolean(getLifecycleActivity(), "SHOW_ACCOMMODATIONS_SHARE_BUTTON")) {
			View share = v.findViewById(R.id.listings_share);
			share.setVisibility(View.VISIBLE);
			share.setOnClickListener(b -> ((MainActivity) getLifecycleActivity()).ShareData("Accommodations", 0, 0));
		}
		return v;
	}
}
