package com.selrobex.common.hash;

/**
 * Builds hash codes field by field: {@code hash(hash(SEED, a), b)}.
 */
public final class HashCodeUtil {

	/**
	 * A start value for {@link #hash}
	 */
	public static final int SEED = com.selrobex.common.base.HashCodeUtil.SEED;

	private HashCodeUtil() {
		throw new AssertionError();
	}

	public static int hash(final int theSeed, final int theValue) {
		return com.selrobex.common.base.HashCodeUtil.hash(theSeed, theValue);
	}

	public static int hash(final int theSeed, final long theValue) {
		return com.selrobex.common.base.HashCodeUtil.hash(theSeed, theValue);
	}

	public static int hash(final int theSeed, final boolean theValue) {
		return com.selrobex.common.base.HashCodeUtil.hash(theSeed, theValue);
	}

	/**
	 * Adds the object's hash code (0 for null; the elements' for arrays)
	 */
	public static int hash(final int theSeed, final Object theValue) {
		return com.selrobex.common.base.HashCodeUtil.hash(theSeed, theValue);
	}
}
