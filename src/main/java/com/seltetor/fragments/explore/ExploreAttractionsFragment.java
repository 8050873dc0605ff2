/*
 * Lists the "attractions" category under its own screen name.
 */
package com.seltetor.fragments.explore;

/**
 * Attraction listings.
 */
public class ExploreAttractionsFragment extends ExploreLocalInfoFragment {
	public ExploreAttractionsFragment() {
		super("attractions", "Explore Area-Attractions");
	}
}
