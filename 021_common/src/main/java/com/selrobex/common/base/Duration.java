package com.selrobex.common.base;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * An immutable amount of time, kept in milliseconds; read from and written as text such as
 * {@code 5m} or {@code 1h30m} (see {@link Durations}). Serializable, as database metadata keeps duration option values
 * (ByteIO).
 */
public class Duration implements Comparable<Duration>, Serializable {

	private static final long serialVersionUID = 1L;

	private final long mMillis;

	public Duration(final long theMillis) {
		mMillis = theMillis;
	}

	public Duration(final long theAmount, final TimeUnit theUnit) {
		this(theUnit.toMillis(theAmount));
	}

	/**
	 * The duration written in the text
	 *
	 * @throws IllegalArgumentException if the text is not a duration
	 */
	public static Duration valueOf(final String theText) {
		return new Duration(Durations.parse(theText));
	}

	public long getMillis() {
		return mMillis;
	}

	/**
	 * The duration in the given unit (rounded down)
	 */
	public long get(final TimeUnit theUnit) {
		return theUnit.convert(mMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * The duration in the given unit (rounded down)
	 */
	public long toUnit(final TimeUnit theUnit) {
		return get(theUnit);
	}

	/**
	 * The duration as text that {@link #valueOf} reads back
	 */
	public String stringValue() {
		return Durations.readable(mMillis);
	}

	@Override
	public int compareTo(final Duration theOther) {
		return Long.compare(mMillis, theOther.mMillis);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Duration && ((Duration) theObj).mMillis == mMillis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mMillis);
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
