/*
 * Text checks that treat null as empty and never throw on null.
 */
package com.seltetor.utils;

/**
 * Null-safe text checks.
 */
public class StringUtils {
	public static final String EMPTY = "";

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isBlank(String text) {
		// Text made only of whitespace, such as "  ", counts as blank but not as empty.
		return text == null || text.trim().isEmpty();
	}

	public static boolean containsIgnoreCase(String text, String part) {
		return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
	}
}
