package com.selrobex.common.base;

/**
 * Arithmetic helpers.
 */
public final class Maths {

	private Maths() {
		throw new AssertionError();
	}

	/**
	 * The smallest multiple of the granularity not less than the value
	 */
	public static int roundUp(final int theValue, final int theGranularity) {
		return ((theValue + theGranularity - 1) / theGranularity) * theGranularity;
	}

	/**
	 * The smallest multiple of the granularity not less than the value
	 */
	public static long roundUp(final long theValue, final long theGranularity) {
		return ((theValue + theGranularity - 1) / theGranularity) * theGranularity;
	}
}
