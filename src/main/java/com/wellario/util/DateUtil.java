/*
 * Converts dates to and from UTC text of the form year-month-day, 'T', hours:minutes:seconds with
 * milliseconds, then a literal Z.
 */
package com.wellario.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	private static SimpleDateFormat utcRfcFormat() {
		// A new format is built per call because SimpleDateFormat keeps mutable state and can't be
		// shared across threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static Date parseUtcRfcDate(String date) throws ParseException {
		return utcRfcFormat().parse(date);
	}

	public static String toUtcRfcDate(Date date) {
		// A null date gives null instead of throwing.
		return date != null ? utcRfcFormat().format(date) : null;
	}

}
