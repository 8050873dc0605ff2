/*
 * A full reservation record: guest contact data, departure, status, room identifiers, links and
 * labels, plus nested digital key status and service links. It and both nested classes are
 * Serializable, so the whole object can be passed through an Intent or a Bundle.
 */
package com.seltetor.models;

import java.io.Serializable;

public class ReservationDetail implements Serializable {
	private String confirmationNumber;
	private String lastName;
	private String firstName;
	private String email;
	private String phone;
	private String departure;
	/**
	 * Kept as a string, and this class does not convert it to the ReservationStatus enum in
	 * Reservation.
	 */
	private String reservationStatus;
	/**
	 * roomId is an int, so an absent id reads 0. roomNumber and displayedRoomNumber are separate
	 * strings and can hold different values.
	 */
	private int roomId;
	private String roomNumber;
	private String displayedRoomNumber;
	private boolean digitalKeyLiveCall;
	private boolean restrictLogin;
	private String bookingNotFoundMessage;
	private String bookServicesLink;
	private String expressCheckInLink;
	private String changeReservationButtonLabel;
	/**
	 * Null when not set, so callers must check it before reading the key status.
	 */
	private DigitalKeyStatus digitalKeyStatus;
	private TracNcareLinks tracNcareLinks;
	/**
	 * Set through setManuallyTypedCredentials, and no getter in this class reads it back.
	 */
	private boolean manuallyTypedCredentials;

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getDeparture() {
		return departure;
	}

	public String getReservationStatus() {
		return reservationStatus;
	}

	public int getRoomId() {
		return roomId;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public String getDisplayedRoomNumber() {
		return displayedRoomNumber;
	}

	public boolean getDigitalKeyLiveCall() {
		return digitalKeyLiveCall;
	}

	public boolean getRestrictLogin() {
		return restrictLogin;
	}

	public String getBookingNotFoundMessage() {
		return bookingNotFoundMessage;
	}

	public String getBookServicesLink() {
		return bookServicesLink;
	}

	public String getExpressCheckInLink() {
		return expressCheckInLink;
	}

	public String getChangeReservationButtonLabel() {
		return changeReservationButtonLabel;
	}

	public DigitalKeyStatus getDigitalKeyStatus() {
		return digitalKeyStatus;
	}

	public TracNcareLinks getTracNcareLinks() {
		return tracNcareLinks;
	}

	public void setManuallyTypedCredentials(boolean manuallyTypedCredentials) {
		this.manuallyTypedCredentials = manuallyTypedCredentials;
	}

	/**
	 * Must implement Serializable as well, because serializing a ReservationDetail writes this
	 * field too. A non-serializable value here would throw NotSerializableException.
	 */
	public static class DigitalKeyStatus implements Serializable {
		/**
		 * isDigitalKeyAdmin and hasDigitalKeyAdmin are separate flags that can disagree, and each
		 * has its own getter.
		 */
		private boolean isDigitalKeyAdmin;
		private boolean deviceHasValidated;
		private boolean deviceHasDigitalKey;
		private boolean hasDigitalKeyAdmin;
		private String digitalKeyReissueMessage;

		public boolean getIsDigitalKeyAdmin() {
			return isDigitalKeyAdmin;
		}

		public boolean getDeviceHasValidated() {
			return deviceHasValidated;
		}

		public boolean getDeviceHasDigitalKey() {
			return deviceHasDigitalKey;
		}

		public boolean getHasDigitalKeyAdmin() {
			return hasDigitalKeyAdmin;
		}

		public String getDigitalKeyReissueMessage() {
			return digitalKeyReissueMessage;
		}
	}

	/**
	 * Serializable for the same reason as DigitalKeyStatus, and holds three link strings.
	 */
	public static class TracNcareLinks implements Serializable {
		private String guestCorrective;
		private String guestService;
		private String guestRemark;

		public String getGuestCorrective() {
			return guestCorrective;
		}

		public String getGuestService() {
			return guestService;
		}

		public String getGuestRemark() {
			return guestRemark;
		}
	}
}
