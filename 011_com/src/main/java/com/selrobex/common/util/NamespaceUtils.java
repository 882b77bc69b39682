package com.selrobex.common.util;

/**
 * Splitting IRIs into namespace and local name.
 */
public final class NamespaceUtils {

	private NamespaceUtils() {
		throw new AssertionError();
	}

	/**
	 * The index where the local name of the IRI starts: after the last '#', '/' or ':' and at a
	 * character that may start an XML name; -1 if the IRI has no such local name
	 */
	public static int findNameStartIndex(final String theIRI) {
		int aIndex = theIRI.length();
		// the longest run of name characters at the end
		while (aIndex > 0 && isNameChar(theIRI.charAt(aIndex - 1))) {
			aIndex--;
		}
		// which must start with a name start character
		while (aIndex < theIRI.length() && !isNameStartChar(theIRI.charAt(aIndex))) {
			aIndex++;
		}
		return aIndex < theIRI.length() ? aIndex : -1;
	}

	private static boolean isNameStartChar(final char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(final char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}
}
