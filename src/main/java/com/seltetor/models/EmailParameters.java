/*
 * Request data for sending an email: a type, a recipient, a payload, guest and reservation
 * identifiers, and a list of dated entries. It has setters and no getters, so nothing in this
 * class reads the values back.
 */
package com.seltetor.models;

import java.util.List;

public class EmailParameters {
	private String emailType;
	private String emailAddress;
	private String dataToSend;
	private String confirmationNumber;
	private String lastName;
	private String firstName;
	/**
	 * Stays null unless setEmailContents is called, and the list reference is stored as given.
	 */
	private List<EmailContent> emailContents;

	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setDataToSend(String dataToSend) {
		this.dataToSend = dataToSend;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.confirmationNumber = confirmationNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setEmailContents(List<EmailContent> emailContents) {
		this.emailContents = emailContents;
	}
}
