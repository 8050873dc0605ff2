package com.seltetor.models;

import java.util.List;

public class CustomPageContent {
	private List<RssFeedItem> feedContent;

	public List<RssFeedItem> getFeedContent() {
		return feedContent;
	}
}
