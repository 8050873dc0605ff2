/*
 * A message's title, body and read flag. Only the read flag can be changed.
 */
package com.seltetor.models;

public class Message {
	private String title;
	private String body;
	private boolean isRead;

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
}
