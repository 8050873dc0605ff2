/*
 * Outcome of a call: a success flag and a message, both read-only here.
 */
package com.seltetor.models;

public class CallResult {
	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
