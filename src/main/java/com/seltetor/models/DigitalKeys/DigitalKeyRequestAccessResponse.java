/*
 * Reply to an access request: a message and the issued access code.
 */
package com.seltetor.models.DigitalKeys;

public class DigitalKeyRequestAccessResponse {
	private String message;
	private String accessCode;

	public String getMessage() {
		return message;
	}

	public String getAccessCode() {
		return accessCode;
	}
}
