/*
 * Shows each saved look-up as a last name over a confirmation number.
 */
package com.seltetor.adapters.multi;

import android.view.View;

import com.seltetor.R;
import com.seltetor.adapters.RowAdapter;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Reservation;

import java.util.List;

/**
 * The reservation look-ups saved before, in the order of the given list.
 */
public class PreviousReservationLookupsAdapter extends RowAdapter<Reservation> {
	public PreviousReservationLookupsAdapter(List<Reservation> lookups, MainActivity activity) {
		super(activity, R.layout.row_two_lines);
		// The given list itself becomes the backing list, not a copy, so later changes to it show
		// after notifyDataSetChanged.
		items = lookups;
	}

	@Override
	protected void bind(View row, Reservation lookup) {
		texts(row, lookup.getLastName(), lookup.getConfirmationNumber());
	}
}
