/*
 * Holds an event's name, location and start time, and reformats the time on request.
 */
package com.seltetor.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Event {
	private String name;
	private String location;
	private String startDate;

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * The start date (sent as yyyy-MM-dd'T'HH:mm:ss) in the given pattern.
	 */
	public String getStartDate(String pattern) {
		// Parses in the US locale but formats in the default locale and time zone. Text that
		// cannot be parsed comes back unchanged instead of throwing.
		try {
			return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(startDate));
		} catch (ParseException e) {
			return startDate;
		}
	}
}
