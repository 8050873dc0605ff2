/*
 * Reuses the local-info listing screen, built with "amenities" and "Property-Amenities" as its
 * constructor arguments.
 */
package com.seltetor.fragments.property;

import com.seltetor.fragments.explore.ExploreLocalInfoFragment;

/**
 * The property's amenities, as listings.
 */
public class PropertyAmenitiesFragment extends ExploreLocalInfoFragment {
	public PropertyAmenitiesFragment() {
		super("amenities", "Property-Amenities");
	}
}
