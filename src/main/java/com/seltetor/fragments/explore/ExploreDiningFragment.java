/*
 * Lists the "dining" category under its own screen name.
 */
package com.seltetor.fragments.explore;

/**
 * Dining listings.
 */
public class ExploreDiningFragment extends ExploreLocalInfoFragment {
	public ExploreDiningFragment() {
		super("dining", "Explore Area-Dining");
	}
}
