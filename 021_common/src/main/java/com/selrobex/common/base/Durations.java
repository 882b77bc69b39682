package com.selrobex.common.base;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and printing of durations written as amounts with units, e.g. {@code 500ms}, {@code 60s},
 * {@code 5m}, {@code 1h30m}, {@code 2d}, {@code 1w}. A bare number is milliseconds.
 */
public final class Durations {

	private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h|d|w)?", Pattern.CASE_INSENSITIVE);

	private Durations() {
		throw new AssertionError();
	}

	/**
	 * The duration in milliseconds
	 *
	 * @throws IllegalArgumentException if the text is not a duration
	 */
	public static long parse(final String theText) {
		if (theText == null) {
			throw new IllegalArgumentException("No duration given");
		}
		final String aText = theText.trim().replace(" ", "");
		if (aText.isEmpty() || aText.equals("-")) {
			throw new IllegalArgumentException("No duration given");
		}
		final Matcher aMatcher = PART.matcher(aText);
		final boolean aNegative = aText.startsWith("-");
		int aPos = aNegative ? 1 : 0;
		double aMillis = 0;
		while (aPos < aText.length()) {
			if (!aMatcher.find(aPos) || aMatcher.start() != aPos) {
				throw new IllegalArgumentException("Invalid duration: " + theText);
			}
			final double aAmount = Double.parseDouble(aMatcher.group(1));
			final String aUnit = aMatcher.group(2);
			if (aUnit == null && aMatcher.end() != aText.length()) {
				throw new IllegalArgumentException("Invalid duration: " + theText);
			}
			aMillis += aAmount * unitMillis(aUnit);
			aPos = aMatcher.end();
		}
		return aNegative ? -Math.round(aMillis) : Math.round(aMillis);
	}

	/**
	 * The duration in the given unit (rounded down)
	 */
	public static long parse(final String theText, final TimeUnit theUnit) {
		return theUnit.convert(parse(theText), TimeUnit.MILLISECONDS);
	}

	private static long unitMillis(final String theUnit) {
		if (theUnit == null || theUnit.equalsIgnoreCase("ms")) {
			return 1;
		}
		switch (theUnit.toLowerCase()) {
			case "s":
				return TimeUnit.SECONDS.toMillis(1);
			case "m":
				return TimeUnit.MINUTES.toMillis(1);
			case "h":
				return TimeUnit.HOURS.toMillis(1);
			case "d":
				return TimeUnit.DAYS.toMillis(1);
			default:
				return TimeUnit.DAYS.toMillis(7);
		}
	}

	/**
	 * The duration given in milliseconds as text that {@link #parse} reads back, e.g. {@code 1h30m}
	 */
	public static String readable(final long theMillis) {
		if (theMillis == 0) {
			return "0ms";
		}
		final StringBuilder aBuilder = new StringBuilder();
		long aRest = Math.abs(theMillis);
		if (theMillis < 0) {
			aBuilder.append('-');
		}
		final long[] aUnits = { TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1), 1 };
		final String[] aNames = { "d", "h", "m", "s", "ms" };
		for (int i = 0; i < aUnits.length; i++) {
			if (aRest >= aUnits[i]) {
				aBuilder.append(aRest / aUnits[i]).append(aNames[i]);
				aRest %= aUnits[i];
			}
		}
		return aBuilder.toString();
	}
}
