package com.selrobex.drasator;

/**
 * <p>
 * Provides the current version of Drasator
 * </p>
 * 
 * 
 */
public final class DrasatorVersion {

	/**
	 * The full version string
	 */
	public static final String VERSION = "5.0.4";

	/**
	 * The release date
	 */
	public static final String RELEASE_DATE = "3 Oct 2017";

	/**
	 * Holds only constants; the throw also blocks instantiation through reflection.
	 */
	private DrasatorVersion() {
		throw new AssertionError();
	}
}
