/*
 * Device validation outcome with a success flag and a message. It has setters, so code can fill it
 * as well as read it.
 */
package com.seltetor.models.DigitalKeys;

public class DigitalKeyDeviceValidation {
	private boolean success;
	private String message;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
