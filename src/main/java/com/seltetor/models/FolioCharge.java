/*
 * One folio line: a description, a date and separate charged and paid amounts as doubles. The date
 * is kept as sent and is not parsed.
 */
package com.seltetor.models;

public class FolioCharge {
	private String description;
	private String date;
	private double amountCharged;

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}
	private double amountPaid;

	public double getAmountCharged() {
		return amountCharged;
	}

	public double getAmountPaid() {
		return amountPaid;
	}
}
