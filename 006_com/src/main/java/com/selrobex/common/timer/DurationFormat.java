package com.selrobex.common.timer;

import java.util.concurrent.TimeUnit;

/**
 * Formats of a duration given in milliseconds: SHORT {@code mm:ss}, MEDIUM {@code HH:mm:ss}, LONG
 * {@code HH:mm:ss.SSS}, FULL {@code d days, HH:mm:ss.SSS}. Hours are not limited to 24 except in
 * FULL.
 */
public enum DurationFormat {
	SHORT, MEDIUM, LONG, FULL;

	public String format(final long theMillis) {
		final long aAbs = Math.abs(theMillis);
		final String aSign = theMillis < 0 ? "-" : "";
		final long aMillis = aAbs % 1000;
		final long aSeconds = TimeUnit.MILLISECONDS.toSeconds(aAbs) % 60;
		final long aMinutes = TimeUnit.MILLISECONDS.toMinutes(aAbs);
		final long aHours = TimeUnit.MILLISECONDS.toHours(aAbs);
		switch (this) {
			case SHORT:
				return String.format("%s%02d:%02d", aSign, aMinutes, aSeconds);
			case MEDIUM:
				return String.format("%s%02d:%02d:%02d", aSign, aHours, aMinutes % 60, aSeconds);
			case LONG:
				return String.format("%s%02d:%02d:%02d.%03d", aSign, aHours, aMinutes % 60, aSeconds, aMillis);
			default:
				final long aDays = TimeUnit.MILLISECONDS.toDays(aAbs);
				return String.format("%s%d days, %02d:%02d:%02d.%03d", aSign, aDays, aHours % 24, aMinutes % 60, aSeconds, aMillis);
		}
	}
}
