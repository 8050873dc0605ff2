package com.seltetor.adapters;

import android.app.Activity;
import android.view.View;

import com.seltetor.R;
import com.seltetor.models.FolioCharge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The charges of the reservation's folio: what, when, charged and paid.
 */
public class FolioChargesListAdapter extends RowAdapter<FolioChargesListAdapterItem> {
	/**
	 * This list replaces the base items list: items() returns this one, so the rows come from
	 * here.
	 */
	public List<FolioChargesListAdapterItem> folioChargesListAdapterItems = new ArrayList<>();
	/** The format of the totals, which FolioChargesListFragment picks for the hotel's currency. */
	public NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

	public FolioChargesListAdapter(Activity activity) {
		super(activity, R.layout.row_two_lines);
	}

	@Override
	protected List<FolioChargesListAdapterItem> items() {
		return folioChargesListAdapterItems;
	}

	@Override
	protected void bind(View row, FolioChargesListAdapterItem item) {
		FolioCharge charge = item.charge;
		// Amounts are formatted with numberFormat; until it is replaced, they use the currency of
		// the device's default locale.
		texts(row, charge.getDescription() + ", " + charge.getDate(), context.getString(R.string.folio_charge_amounts,
				numberFormat.format(charge.getAmountCharged()), numberFormat.format(charge.getAmountPaid())));
	}
}
