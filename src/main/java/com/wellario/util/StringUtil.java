/*
 * Null-tolerant string helpers: a blank check that treats whitespace-only text as empty, and
 * first-letter capitalization.
 */
package com.wellario.util;

public class StringUtil {

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String capitalizeFirstLetter(String s) {
		if (s == null || s.length() == 0) {
			// Null and empty strings come back unchanged.
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

}
