/*
 * Reads named settings from JVM system properties, falling back to environment variables and then
 * to the caller's default. Each typed getter goes through getProperty, so the same lookup order
 * holds for all of them, and text that can't be parsed after trimming gives the default instead of
 * an exception.
 */
package com.selrobex.common.base;

/**
 * Typed reads of system properties (falling back on environment variables of the same name); a value
 * that can't be read as the type gives the default.
 */
public final class SystemUtil {

	private SystemUtil() {
		throw new AssertionError();
	}

	/**
	 * The system property, else the environment variable of that name, else the default
	 */
	public static String getProperty(final String theName, final String theDefault) {
		// A system property wins over an environment variable of the same name.
		String aValue = System.getProperty(theName);
		if (aValue == null) {
			aValue = System.getenv(theName);
		}
		return aValue != null ? aValue : theDefault;
	}

	public static String getProperty(final String theName) {
		return getProperty(theName, null);
	}

	public static boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
		// The empty-string default keeps trim from running on null.
		final String aValue = getProperty(theName, "").trim();
		// Only "true" or "false" in any case decides the result; anything else, such as "yes" or
		// an unset name, returns the default.
		return "true".equalsIgnoreCase(aValue) || (!"false".equalsIgnoreCase(aValue) && theDefault);
	}

	public static boolean getPropertyAsBoolean(final String theName) {
		return getPropertyAsBoolean(theName, false);
	}

	public static int getPropertyAsInt(final String theName, final int theDefault) {
		final String aValue = getProperty(theName);
		try {
			// Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" fails to parse and
			// gives the default.
			return aValue == null ? theDefault : Integer.parseInt(aValue.trim());
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	public static long getPropertyAsLong(final String theName, final long theDefault) {
		final String aValue = getProperty(theName);
		try {
			return aValue == null ? theDefault : Long.parseLong(aValue.trim());
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	public static float getPropertyAsFloat(final String theName, final float theDefault) {
		final String aValue = getProperty(theName);
		try {
			return aValue == null ? theDefault : Float.parseFloat(aValue.trim());
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}

	public static double getPropertyAsDouble(final String theName, final double theDefault) {
		final String aValue = getProperty(theName);
		try {
			return aValue == null ? theDefault : Double.parseDouble(aValue.trim());
		}
		catch (NumberFormatException e) {
			return theDefault;
		}
	}
}
