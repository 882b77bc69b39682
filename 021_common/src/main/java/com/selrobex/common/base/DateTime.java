package com.selrobex.common.base;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * An immutable instant, kept in milliseconds since the epoch, written in ISO 8601.
 */
public final class DateTime implements Comparable<DateTime> {

	private final long mTime;

	public DateTime(final long theTime) {
		mTime = theTime;
	}

	public DateTime(final Date theDate) {
		this(theDate.getTime());
	}

	public static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	/**
	 * The instant written in ISO 8601 (with an offset or Z), or as milliseconds since the epoch
	 *
	 * @throws IllegalArgumentException if the text is neither
	 */
	public static DateTime valueOf(final String theText) {
		final String aText = theText.trim();
		try {
			return new DateTime(Long.parseLong(aText));
		}
		catch (NumberFormatException e) {
			try {
				return new DateTime(OffsetDateTime.parse(aText).toInstant().toEpochMilli());
			}
			catch (DateTimeParseException e2) {
				throw new IllegalArgumentException("Not a date and time: " + theText, e2);
			}
		}
	}

	/**
	 * Milliseconds since the epoch
	 */
	public long getTime() {
		return mTime;
	}

	public Date toDate() {
		return new Date(mTime);
	}

	/**
	 * The instant as a calendar in UTC
	 */
	public java.util.Calendar toCalendar() {
		final java.util.Calendar aCalendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		aCalendar.setTimeInMillis(mTime);
		return aCalendar;
	}

	@Override
	public int compareTo(final DateTime theOther) {
		return Long.compare(mTime, theOther.mTime);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof DateTime && ((DateTime) theObj).mTime == mTime;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mTime);
	}

	@Override
	public String toString() {
		return Instant.ofEpochMilli(mTime).toString();
	}
}
