/*
 * Holds the list of quick link items, returned as stored.
 */
package com.seltetor.models.Widgets;

import java.util.List;

public class QuickLinksConfig {
	private List<QuickLinkItem> quickLinkItems;

	public List<QuickLinkItem> getQuickLinkItems() {
		return quickLinkItems;
	}
}
