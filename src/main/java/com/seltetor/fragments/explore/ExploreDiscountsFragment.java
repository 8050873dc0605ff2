/*
 * Lists the "discounts" category under its own screen name.
 */
package com.seltetor.fragments.explore;

/**
 * Discount listings.
 */
public class ExploreDiscountsFragment extends ExploreLocalInfoFragment {
	public ExploreDiscountsFragment() {
		super("discounts", "Explore Area-Discounts");
	}
}
