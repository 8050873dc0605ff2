package com.seltetor.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Event {
	private String startDate;

	/**
	 * The start date (sent as yyyy-MM-dd'T'HH:mm:ss) in the given pattern.
	 */
	public String getStartDate(String pattern) {
		try {
			return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(startDate));
		} catch (ParseException e) {
			return startDate;
		}
	}
}
