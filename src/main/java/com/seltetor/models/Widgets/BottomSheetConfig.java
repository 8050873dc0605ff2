/*
 * Holds the bottom sheet's list of quick link items.
 */
package com.seltetor.models.Widgets;

import java.util.List;

public class BottomSheetConfig {
	private List<QuickLinkItem> bottomSheetItems;

	public List<QuickLinkItem> getBottomSheetItems() {
		return bottomSheetItems;
	}
}
