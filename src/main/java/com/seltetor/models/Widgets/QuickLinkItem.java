/*
 * One quick link: a label, icon, background color and URL as strings, plus a gated flag. The color
 * is kept as text, and nothing here parses or validates it.
 */
package com.seltetor.models.Widgets;

public class QuickLinkItem {
	private String quickLinkLabel;
	private String quickLinkIcon;
	private String quickLinkBackgroundColor;
	private String quickLinkUrl;
	private boolean isGated;

	public String getQuickLinkLabel() {
		return quickLinkLabel;
	}

	public String getQuickLinkIcon() {
		return quickLinkIcon;
	}

	public String getQuickLinkBackgroundColor() {
		return quickLinkBackgroundColor;
	}

	public String getQuickLinkUrl() {
		return quickLinkUrl;
	}

	public boolean isGated() {
		return isGated;
	}
}
