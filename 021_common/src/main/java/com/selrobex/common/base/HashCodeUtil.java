package com.selrobex.common.base;

import java.util.Arrays;

/**
 * Builds hash codes field by field: {@code hash(hash(SEED, a), b)}.
 */
public final class HashCodeUtil {

	/**
	 * A start value for {@link #hash}
	 */
	public static final int SEED = 23;

	private static final int PRIME = 37;

	private HashCodeUtil() {
		throw new AssertionError();
	}

	public static int hash(final int theSeed, final boolean theValue) {
		return PRIME * theSeed + (theValue ? 1 : 0);
	}

	public static int hash(final int theSeed, final int theValue) {
		return PRIME * theSeed + theValue;
	}

	public static int hash(final int theSeed, final long theValue) {
		return PRIME * theSeed + Long.hashCode(theValue);
	}

	public static int hash(final int theSeed, final double theValue) {
		return hash(theSeed, Double.doubleToLongBits(theValue));
	}

	/**
	 * Adds the object's hash code (0 for null; the elements' for arrays)
	 */
	public static int hash(final int theSeed, final Object theValue) {
		if (theValue instanceof Object[]) {
			return PRIME * theSeed + Arrays.deepHashCode((Object[]) theValue);
		}
		if (theValue != null && theValue.getClass().isArray()) {
			return PRIME * theSeed + Arrays.deepHashCode(new Object[] { theValue });
		}
		return PRIME * theSeed + (theValue == null ? 0 : theValue.hashCode());
	}
}
