/*
 * Lookup criteria and room data for a reservation, with a setter for every field so code can build
 * it. Only some fields have getters: roomNumber, isDigitalKeyAdmin, digitalKeyLiveCall and
 * displayedRoomNumber can be set but not read back through this class.
 */
package com.seltetor.models;

public class ReservationLookupData {
	private String lastName;
	private String confirmationNumber;
	/**
	 * The departure date is a plain string, and no format is checked or parsed here.
	 */
	private String departureDate;
	private String email;
	private String phone;
	/**
	 * roomId and digitalKeyValidationType are ints, so unset values read 0. What each validation
	 * type number means is not defined here.
	 */
	private int roomId;
	private String roomNumber;
	private boolean isDigitalKeyAdmin;
	private boolean digitalKeyLiveCall;
	private String displayedRoomNumber;
	private int digitalKeyValidationType;

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.confirmationNumber = confirmationNumber;
	}

	public String getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(String departureDate) {
		this.departureDate = departureDate;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public void setIsDigitalKeyAdmin(boolean isDigitalKeyAdmin) {
		this.isDigitalKeyAdmin = isDigitalKeyAdmin;
	}

	public void setDigitalKeyLiveCall(boolean digitalKeyLiveCall) {
		this.digitalKeyLiveCall = digitalKeyLiveCall;
	}

	public void setDisplayedRoomNumber(String displayedRoomNumber) {
		this.displayedRoomNumber = displayedRoomNumber;
	}

	public int getDigitalKeyValidationType() {
		return digitalKeyValidationType;
	}

	public void setDigitalKeyValidationType(int digitalKeyValidationType) {
		this.digitalKeyValidationType = digitalKeyValidationType;
	}
}
