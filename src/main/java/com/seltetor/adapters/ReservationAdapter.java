/*
 * Lists reservations as confirmation number and status, over guest name and departure; tapping a
 * row runs itemClicked.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;

import java.util.List;

/**
 * The member's reservations. A chosen one is stored as the look-up and opened through the
 * reservation screen with the list's target.
 */
public class ReservationAdapter extends RowAdapter<ReservationDetail> {
	private String target;

	public ReservationAdapter(Context context) {
		super(context, R.layout.row_two_lines);
	}

	/**
	 * This is the backing list itself, so changes made through it show after notifyDataSetChanged.
	 */
	public List<ReservationDetail> getItems() {
		return items;
	}

	public void addItems(List<ReservationDetail> details) {
		items.addAll(details);
	}

	public void removeAll() {
		items.clear();
		notifyDataSetChanged();
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void itemClicked(ReservationDetail detail) {
		// The context must be a MainActivity, or this cast throws ClassCastException.
		MainActivity activity = (MainActivity) context;
		ReservationLookupData lookup = new ReservationLookupData();
		lookup.setLastName(detail.getLastName());
		lookup.setConfirmationNumber(detail.getConfirmationNumber());
		// Only the last name and confirmation number go into the stored look-up.
		Utils.saveReservationLookup(activity, lookup);
		Bundle arguments = new Bundle();
		// target stays null if setTarget was never called, and is passed on as it is.
		arguments.putString(ReservationFragment.RESERVATION_TARGET_PARAMETER, target);
		activity.startFragment(new ReservationFragment(), "Reservations", null, arguments, null);
	}

	@Override
	protected void bind(View row, ReservationDetail detail) {
		texts(row, detail.getConfirmationNumber() + " - " + detail.getReservationStatus(),
				detail.getFirstName() + " " + detail.getLastName() + ", " + detail.getDeparture());
		// The listener is reset on every bind, so a reused row opens the reservation it now shows.
		row.setOnClickListener(v -> itemClicked(detail));
	}
}
