package com.seltetor.models;

public class FolioCharge {
	private double amountCharged;
	private double amountPaid;

	public double getAmountCharged() {
		return amountCharged;
	}

	public double getAmountPaid() {
		return amountPaid;
	}
}
