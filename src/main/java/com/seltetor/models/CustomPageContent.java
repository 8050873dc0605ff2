/*
 * Holds a list of RSS feed items and a URL, both read-only here.
 */
package com.seltetor.models;

import java.util.List;

public class CustomPageContent {
	private List<RssFeedItem> feedContent;
	private String url;

	public List<RssFeedItem> getFeedContent() {
		return feedContent;
	}

	public String getUrl() {
		return url;
	}
}
