/*
 * Settings for the digital key feature: an active flag, the interface type, login and sharing
 * switches, reservation status rules with their failure messages, and help content. Every field is
 * read-only here, so an unset boolean reads false and an unset string reads null.
 */
package com.seltetor.models.DigitalKeys;

public class DigitalKeyConfig {
	private boolean isActive;
	private InterfaceType digitalKeyInterfaceType;
	private boolean lookupKeyByEmail;
	private boolean forceUserLogin;
	private boolean enableKeySharing;
	/**
	 * Kept as a single string rather than a list, and this class does not split it.
	 */
	private String reservationStatusList;
	private String reservationStatusFailureMessage;
	private String reservationStatusPreArrivalFailureMessage;
	private boolean showInstructionsScreenBeforeConfirmation;
	private String digitalKeyHelpImageUrl;
	private String digitalKeyRequestInstructions;

	/**
	 * Has a single constant, so the interface type is either that constant or null.
	 */
	public enum InterfaceType {
		Dormakaba
	}

	public boolean getIsActive() {
		return isActive;
	}

	public InterfaceType DigitalKeyInterfaceType() {
		return digitalKeyInterfaceType;
	}

	public boolean getLookupKeyByEmail() {
		return lookupKeyByEmail;
	}

	public boolean getForceUserLogin() {
		return forceUserLogin;
	}

	public boolean getEnableKeySharing() {
		return enableKeySharing;
	}

	public String getReservationStatusList() {
		return reservationStatusList;
	}

	public String getReservationStatusFailureMessage() {
		return reservationStatusFailureMessage;
	}

	public String getReservationStatusPreArrivalFailureMessage() {
		return reservationStatusPreArrivalFailureMessage;
	}

	public boolean getShowInstructionsScreenBeforeConfirmation() {
		return showInstructionsScreenBeforeConfirmation;
	}

	public String getDigitalKeyHelpImageUrl() {
		return digitalKeyHelpImageUrl;
	}

	public String getDigitalKeyRequestInstructions() {
		return digitalKeyRequestInstructions;
	}
}
