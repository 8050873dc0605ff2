package com.seltetor.fragments.explore;

import com.seltetor.models.ItineraryItem;

/**
 * Listings of every category whose name holds the "searchTerm" argument.
 */
public class ExploreSearchResultFragment extends ExploreLocalInfoFragment {
	public ExploreSearchResultFragment() {
		// An empty category, not null, so the menu label is not used.
		super("", "Explore Area-Search Results");
	}

	@Override
	protected boolean shows(ItineraryItem listing) {
		// Requires a "searchTerm" argument.
		return super.shows(listing) && listing.getName().toLowerCase().contains(getArguments().getString("searchTerm").toLowerCase());
	}
}
