package com.selrobex.drasator;

/**
 * Version numbers and relevant information related to the version of Drasator
 *
 */
public final class DrasatorVersion {
	/**
	 * The version
	 */
	public static final String VERSION = "7.0.0-beta2";
	/**
	 * The release date for the current version
	 */
	public static final String RELEASE_DATE = "24 May 2019";

	/**
	 * No constructor
	 */
	private DrasatorVersion() {
		// Thrown so this version holder cannot be instantiated, even through reflection.
		throw new AssertionError();
	}
}
