/*
 * One RSS feed entry with a title, link and description, all read-only strings.
 */
package com.seltetor.models;

public class RssFeedItem {
	private String title;
	private String link;
	private String description;

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}
}
