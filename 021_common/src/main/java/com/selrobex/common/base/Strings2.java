package com.selrobex.common.base;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * String utilities beyond Guava's {@code Strings}.
 */
public final class Strings2 {

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private Strings2() {
		throw new AssertionError();
	}

	/**
	 * The string encoded for use in a URL (UTF-8, spaces as %20)
	 */
	public static String urlEncode(final String theString) {
		return URLEncoder.encode(theString, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The URL encoded string decoded (UTF-8)
	 */
	public static String urlDecode(final String theString) {
		return URLDecoder.decode(theString, StandardCharsets.UTF_8);
	}

	/**
	 * The bytes in Base64
	 */
	public static String base64Encode(final byte[] theBytes) {
		return Base64.getEncoder().encodeToString(theBytes);
	}

	/**
	 * A random string of letters and digits of the given length
	 */
	public static String getRandomString(final int theLength) {
		final StringBuilder aBuilder = new StringBuilder(theLength);
		for (int i = 0; i < theLength; i++) {
			aBuilder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return aBuilder.toString();
	}

	/**
	 * The string without its last character if that is a slash
	 */
	public static String withoutTrailingSlash(final String theString) {
		return theString != null && theString.endsWith("/") ? theString.substring(0, theString.length() - 1) : theString;
	}

	/**
	 * The string without its last character (the empty string stays empty)
	 */
	public static String withoutLastCharacter(final String theString) {
		return theString == null || theString.isEmpty() ? theString : theString.substring(0, theString.length() - 1);
	}

	/**
	 * The string without the quotes (double or single) around it, if it has them
	 */
	public static String withoutQuotes(final String theString) {
		if (theString != null && theString.length() >= 2) {
			final char aFirst = theString.charAt(0), aLast = theString.charAt(theString.length() - 1);
			if ((aFirst == '"' || aFirst == '\'') && aFirst == aLast) {
				return theString.substring(1, theString.length() - 1);
			}
		}
		return theString;
	}

	/**
	 * The text with the indent put before each of its lines
	 */
	public static String indentMultiline(final String theText, final String theIndent) {
		if (theText == null) {
			return null;
		}
		return theIndent + theText.replace("\n", "\n" + theIndent);
	}
}
