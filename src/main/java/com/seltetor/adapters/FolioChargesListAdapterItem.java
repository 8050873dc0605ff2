package com.seltetor.adapters;

import com.seltetor.models.FolioCharge;

/**
 * One row of the folio charges list.
 */
public class FolioChargesListAdapterItem {
	final FolioCharge charge;

	public FolioChargesListAdapterItem(FolioCharge charge) {
		this.charge = charge;
	}
}
