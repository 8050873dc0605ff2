/*
 * Lists the "transport" category under its own screen name.
 */
package com.seltetor.fragments.explore;

/**
 * Transport listings.
 */
public class ExploreTransportFragment extends ExploreLocalInfoFragment {
	public ExploreTransportFragment() {
		super("transport", "Explore Area-Transport");
	}
}
