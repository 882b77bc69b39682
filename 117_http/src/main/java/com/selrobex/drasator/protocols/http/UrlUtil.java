package com.selrobex.drasator.protocols.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes names (of users, roles, backups...) that become a segment or parameter of a URL, and decodes them on the
 * server.
 */
public final class UrlUtil {

	private UrlUtil() {
		throw new AssertionError();
	}

	/**
	 * UTF-8 percent-encoding of the text; a space becomes {@code %20}, not {@code +}, so the result is valid both as
	 * a path segment and as a parameter value.
	 */
	public static String encodeUrl(final String theValue) {
		try {
			return URLEncoder.encode(theValue, StandardCharsets.UTF_8.name()).replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes {@link #encodeUrl encoded} text; a '+' is kept as a '+', as {@link #encodeUrl} never writes one for a
	 * space.
	 */
	public static String decodeUrl(final String theValue) {
		try {
			return URLDecoder.decode(theValue.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
