package com.selrobex.common.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates written as text: {@code yyyy-MM-dd} and ISO 8601 date-times (UTC).
 */
public final class Dates {

	private static final String DATE = "yyyy-MM-dd";

	private static final String DATETIME = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private Dates() {
		throw new AssertionError();
	}

	private static SimpleDateFormat format(final String thePattern) {
		final SimpleDateFormat aFormat = new SimpleDateFormat(thePattern);
		aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		aFormat.setLenient(false);
		return aFormat;
	}

	/**
	 * The day of the date, as {@code yyyy-MM-dd} (UTC); null for null
	 */
	public static String date(final Date theDate) {
		return theDate == null ? null : format(DATE).format(theDate);
	}

	/**
	 * The date and time, in ISO 8601 (UTC); null for null
	 */
	public static String datetime(final Date theDate) {
		return theDate == null ? null : format(DATETIME).format(theDate);
	}

	/**
	 * The date written as by {@link #datetime} or {@link #date}
	 *
	 * @throws IllegalArgumentException if the text is neither
	 */
	public static Date asDate(final String theText) {
		try {
			return format(DATETIME).parse(theText);
		}
		catch (ParseException e) {
			try {
				return format(DATE).parse(theText);
			}
			catch (ParseException e2) {
				throw new IllegalArgumentException("Not a date: " + theText, e2);
			}
		}
	}
}
