package com.selrobex.common.net;

import com.google.common.net.MediaType;

/**
 * Common media types, and parsing and matching of media types.
 */
public final class MediaTypes {

	public static final MediaType JSON = MediaType.create("application", "json");

	public static final MediaType TEXT = MediaType.create("text", "plain");

	public static final MediaType HTML = MediaType.create("text", "html");

	public static final MediaType MULTIPART_MIXED = MediaType.create("multipart", "mixed");

	public static final MediaType MULTIPART_FORM_DATA = MediaType.create("multipart", "form-data");

	private MediaTypes() {
		throw new AssertionError();
	}

	/**
	 * The media type of a header value such as {@code text/turtle; charset=utf-8}; an accept header with
	 * several types gives the first.
	 *
	 * @throws IllegalArgumentException if the value is no media type
	 */
	public static MediaType parseMime(String theValue) {
		String aValue = theValue.trim();
		final int aComma = aValue.indexOf(',');
		if (aComma >= 0) {
			aValue = aValue.substring(0, aComma).trim();
		}
		// accept headers may weigh a type, which is no parameter of the type
		final int aQuality = aValue.indexOf(";q=");
		if (aQuality >= 0) {
			aValue = aValue.substring(0, aQuality).trim();
		}
		if (aValue.indexOf('/') < 0 && "*".equals(aValue)) {
			return MediaType.ANY_TYPE;
		}
		return MediaType.parse(aValue);
	}

	/**
	 * Whether either type includes the other, wildcards counted and parameters ignored: {@code text/*}
	 * is compatible with {@code text/plain}.
	 */
	public static boolean isCompatibleWith(MediaType theType, MediaType theOther) {
		final MediaType aType = theType.withoutParameters();
		final MediaType aOther = theOther.withoutParameters();
		return aType.is(aOther) || aOther.is(aType);
	}
}
