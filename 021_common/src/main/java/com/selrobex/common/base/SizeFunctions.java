package com.selrobex.common.base;

/**
 * {@link SizeFunction}s estimating heap sizes.
 */
public final class SizeFunctions {

	/**
	 * The size of a boxed long: object header and value
	 */
	public static final SizeFunction<Long> LONG = theValue -> 16;

	/**
	 * The size of a string: object and its array of characters; 0 for null
	 */
	public static final SizeFunction<String> STRING = theValue -> theValue == null ? 0 : 40 + 2 * theValue.length();

	private SizeFunctions() {
		throw new AssertionError();
	}

	/**
	 * A function giving every object the same size
	 */
	public static <T> SizeFunction<T> constantSize(final int theSize) {
		return theObject -> theSize;
	}
}
