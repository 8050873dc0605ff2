/*
 * Wraps the list of folio charges, which is null when it was not set.
 */
package com.seltetor.models;

import java.util.List;

public class FolioChargesResult {
	private List<FolioCharge> folioCharges;

	public List<FolioCharge> getFolioCharges() {
		return folioCharges;
	}
}
