/*
 * Shows each offer's title over its description; addItems appends without notifying, so the list
 * redraws only once notified.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.View;

import com.seltetor.R;
import com.seltetor.models.HotelOffer;

import java.util.List;

/**
 * The hotel's special offers.
 */
public class OfferAdapter extends RowAdapter<HotelOffer> {
	public OfferAdapter(Context context) {
		super(context, R.layout.row_two_lines);
	}

	public void addItems(List<HotelOffer> offers) {
		items.addAll(offers);
	}

	@Override
	protected void bind(View row, HotelOffer offer) {
		texts(row, offer.getTitle(), offer.getDescription());
	}
}
