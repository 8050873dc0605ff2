/*
 * Wraps a list of messages returned together in one result.
 */
package com.seltetor.models;

import java.util.List;

public class MessageResult {
	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}
}
