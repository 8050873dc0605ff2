/*
 * Welcome content text with a separate location string, both read-only.
 */
package com.seltetor.models;

public class WelcomeContent {
	private String contentLocation;
	private String content;

	public String getContentLocation() {
		return contentLocation;
	}

	public String getContent() {
		return content;
	}
}
