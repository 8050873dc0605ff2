/*
 * Wraps a single user message string that can be read and set.
 */
package com.seltetor.models;

public class UserMessage {
	private String userMessage;

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
}
