package com.selrobex.common.base;

import com.google.common.base.Predicate;

/**
 * More {@link Predicate}s than Guava's {@code Predicates}.
 */
public final class Predicates2 {

	private Predicates2() {
		throw new AssertionError();
	}

	/**
	 * Predicates on strings
	 */
	public static final class Strings {

		private Strings() {
			throw new AssertionError();
		}

		/**
		 * True for the (non-null) strings that start with the prefix
		 */
		public static Predicate<String> startsWith(final String thePrefix) {
			return theString -> theString != null && theString.startsWith(thePrefix);
		}
	}
}
