/*
 * Tells which operating system the JVM runs on by checking the prefix of the lowercased os.name
 * system property.
 */
package com.selrobex.common;

import java.util.Locale;

/**
 * The operating system the JVM runs on.
 */
public final class OS {

	/**
	 * Locale.ROOT keeps the lowercasing independent of the default locale; if the property is
	 * absent the name is empty, so every check returns false.
	 */
	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OS() {
		throw new AssertionError();
	}

	public static boolean isLinux() {
		return NAME.startsWith("linux");
	}

	public static boolean isMac() {
		return NAME.startsWith("mac") || NAME.startsWith("darwin");
	}

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}
}
