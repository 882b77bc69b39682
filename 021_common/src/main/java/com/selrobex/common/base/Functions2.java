package com.selrobex.common.base;

import com.google.common.base.Function;

/**
 * More {@link Function}s than Guava's {@code Functions}.
 */
public final class Functions2 {

	private Functions2() {
		throw new AssertionError();
	}

	/**
	 * A function that casts its argument to the class (failing with a {@link ClassCastException})
	 */
	public static <F, T> Function<F, T> cast(final Class<T> theClass) {
		return theClass::cast;
	}

	/**
	 * Functions on strings
	 */
	public static final class Strings {

		private Strings() {
			throw new AssertionError();
		}

		/**
		 * The string from the given index on, or "" if it is shorter
		 */
		public static Function<String, String> substring(final int theBegin) {
			return theString -> theString.length() <= theBegin ? "" : theString.substring(theBegin);
		}

		/**
		 * The string up to and including the first occurrence of the separator, or the whole string
		 * if it has none
		 */
		public static Function<String, String> substringUntil(final String theSeparator) {
			return theString -> {
				final int aIndex = theString.indexOf(theSeparator);
				return aIndex < 0 ? theString : theString.substring(0, aIndex + theSeparator.length());
			};
		}

		/**
		 * The string with every occurrence of the target replaced
		 */
		public static Function<String, String> replace(final String theTarget, final String theReplacement) {
			return theString -> theString.replace(theTarget, theReplacement);
		}
	}
}
