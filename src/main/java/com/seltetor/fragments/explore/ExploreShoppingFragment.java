/*
 * Lists the "shopping" category under its own screen name.
 */
package com.seltetor.fragments.explore;

/**
 * Shopping listings.
 */
public class ExploreShoppingFragment extends ExploreLocalInfoFragment {
	public ExploreShoppingFragment() {
		super("shopping", "Explore Area-Shopping");
	}
}
