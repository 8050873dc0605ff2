package com.seltetor.models;

public class Message {
	private boolean isRead;

	public boolean getIsRead() {
		return isRead;
	}
}
