package com.selrobex.common.base;

import java.util.Locale;

/**
 * Number utilities: numbers written for people (e.g. {@code 1.5M}) and back.
 */
public final class Numbers {

	private static final String[] SUFFIXES = { "", "K", "M", "B", "T" };

	private Numbers() {
		throw new AssertionError();
	}

	/**
	 * The number with a suffix for thousands (K), millions (M), billions (B) or trillions (T), e.g.
	 * {@code 1.5M}
	 */
	public static String readable(final long theNumber) {
		final long aAbs = Math.abs(theNumber);
		if (aAbs < 1000) {
			return String.valueOf(theNumber);
		}
		int aIndex = 0;
		double aValue = theNumber;
		while (Math.abs(aValue) >= 1000 && aIndex < SUFFIXES.length - 1) {
			aValue /= 1000;
			aIndex++;
		}
		double aRounded = Math.round(aValue * 10) / 10.0;
		if (Math.abs(aRounded) >= 1000 && aIndex < SUFFIXES.length - 1) {
			aRounded = Math.round(aRounded / 1000 * 10) / 10.0;
			aIndex++;
		}
		return formatIfIntegral(aRounded) + SUFFIXES[aIndex];
	}

	/**
	 * A fractional number for people: from 1000 on as {@link #readable(long)} writes its rounded
	 * value, below that with at most four decimals, e.g. {@code 0.8735}
	 */
	public static String readable(final double theNumber) {
		if (Math.abs(theNumber) >= 1000) {
			return readable(Math.round(theNumber));
		}
		return formatIfIntegral(Math.round(theNumber * 10000) / 10000.0);
	}

	/**
	 * The number written by {@link #readable}, or a plain number (commas and underscores allowed)
	 *
	 * @throws NumberFormatException if the text is not such a number
	 */
	public static Number fromReadable(final String theText) {
		String aText = theText.trim().replace(",", "").replace("_", "");
		if (aText.isEmpty()) {
			throw new NumberFormatException("Empty number");
		}
		final char aLast = Character.toUpperCase(aText.charAt(aText.length() - 1));
		long aMultiplier = 1;
		for (int i = 1; i < SUFFIXES.length; i++) {
			if (SUFFIXES[i].charAt(0) == aLast) {
				aMultiplier = (long) Math.pow(1000, i);
				aText = aText.substring(0, aText.length() - 1).trim();
				break;
			}
		}
		if (aText.contains(".") || aText.contains("e") || aText.contains("E")) {
			final double aValue = Double.parseDouble(aText) * aMultiplier;
			return aMultiplier > 1 || aValue == Math.rint(aValue) && !aText.contains(".") ? (Number) Math.round(aValue) : (Number) aValue;
		}
		return Long.parseLong(aText) * aMultiplier;
	}

	/**
	 * The number without a fraction if it has none (e.g. 2.0 as "2"), else as it is
	 */
	public static String formatIfIntegral(final Object theNumber) {
		if (theNumber instanceof Double || theNumber instanceof Float) {
			final double aValue = ((Number) theNumber).doubleValue();
			if (aValue == Math.rint(aValue) && !Double.isInfinite(aValue) && Math.abs(aValue) < 1e15) {
				return String.format(Locale.ROOT, "%d", (long) aValue);
			}
		}
		return String.valueOf(theNumber);
	}

	/**
	 * Whether the number is a floating point NaN
	 */
	public static boolean isNaN(final Number theNumber) {
		return (theNumber instanceof Double && ((Double) theNumber).isNaN()) || (theNumber instanceof Float && ((Float) theNumber).isNaN());
	}

	/**
	 * The long as an object
	 */
	public static Long valueOf(final long theValue) {
		return theValue;
	}
}
