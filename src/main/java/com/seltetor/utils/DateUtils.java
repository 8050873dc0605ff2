package com.seltetor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates to and from text.
 */
public class DateUtils {
	/**
	 * The date the text gives in the pattern (English names), or null when it gives none.
	 */
	public static Date getDateFromString(String date, String pattern) {
		try {
			// A null date throws NullPointerException, which is not caught here. The parse is
			// lenient by default, so out-of-range fields roll over instead of failing.
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getDateString(Date date, String pattern) {
		// Formats with the device locale, unlike the US parse above.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * The date text in another pattern; the text as it is when it does not match the pattern.
	 */
	public static String getDateString(String date, String pattern, Locale locale, String newPattern) {
		try {
			return new SimpleDateFormat(newPattern, locale).format(new SimpleDateFormat(pattern, locale).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * Parses with English names but formats in the device locale; unparsable text comes back
	 * unchanged.
	 */
	public static String getDateString(String date, String pattern, String newPattern) {
		Date parsed = getDateFromString(date, pattern);
		return parsed == null ? date : getDateString(parsed, newPattern);
	}
}
