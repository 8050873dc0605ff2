/*
 * Data for a signed-in member: tokens, the auth token's expiry, a reference, a name and photo, a
 * booking link, a message and a flag for non-member accounts.
 */
package com.seltetor.models;

public class MemberInfo {
	private String token;
	private String memberAuthToken;
	/**
	 * Stored as text, and nothing here parses it or compares it to the current time.
	 */
	private String memberAuthTokenExpiration;
	private String memberReference;
	private String firstName;
	private String memberPhotoUrl;
	private boolean nonMemberAccount;
	private String memberBookingLink;
	private String userMessage;

	public String getToken() {
		return token;
	}

	public String getMemberAuthToken() {
		return memberAuthToken;
	}

	public String getMemberAuthTokenExpiration() {
		return memberAuthTokenExpiration;
	}

	public String getMemberReference() {
		return memberReference;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMemberPhotoUrl() {
		return memberPhotoUrl;
	}

	public boolean getNonMemberAccount() {
		return nonMemberAccount;
	}

	public String getMemberBookingLink() {
		return memberBookingLink;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
