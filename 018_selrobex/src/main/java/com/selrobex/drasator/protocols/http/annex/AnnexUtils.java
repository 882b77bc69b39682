package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Charsets;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Common utilities for HTTP services. Shared by multiple
 * implementers.
 *
 *
 */
final class AnnexUtils {

	private AnnexUtils() {
		// Throwing here stops instantiation even through reflection.
		throw new AssertionError("Not instantiable!");
	}

	/**
	 * Take a String, and attempt to convert it into Json, returning a JsonElement as the
	 * parsed JSON.
	 * 
	 * @param  aJsonStr is a String that will be parsed as JSON
	 * @return a JsonElement containing the parsed JSON.
	 * @throws DrasatorException an unrecoverable error has occurred, and we can't continue.
	 */
	static JsonElement toJson(final String aJsonStr) throws DrasatorException {
		JsonElement aElem;
		try {
			//Converting String to JSON, to make sure its valid JSON.
			JsonParser aParser = new JsonParser();
			// Only syntax errors are turned into a DrasatorException. Other exceptions from the
			// parser propagate unchanged.
			aElem = aParser.parse(aJsonStr);
		}
		catch (JsonSyntaxException e) {
			throw new DrasatorException("Could not create JSON Response.", e);
		}
		return aElem;
	}
	
	/**
	 * Grabs the first element out of theValues and returns it as an integer,
	 * or -1 if there is none. If the value is not a legal integer value,
	 * throws a DrasatorException.
	 * @param theValues The values that should contain an integer
	 * @return The integer value derived from theValues.
	 * @throws DrasatorException if the value is not an integer.
	 */
	static int toInt(final List<String> theValues) throws DrasatorException {
		// Only the first value counts and later ones are ignored. A null or empty list gives -1.
		String aSingleVal = getFirstOrNull(theValues);
		try {
			// Because -1 also means absent, an explicit "-1" cannot be told apart from a missing
			// value. Non-numeric text or out-of-range text such as "99999999999" ends in a
			// DrasatorException.
			return aSingleVal == null ? -1 : Integer.parseInt(aSingleVal);
		}
		catch (Exception e) {
			throw new DrasatorException(String.format("Invalid parameter value: %s", theValues.toString()));
		}
	}
	
	static int toInt(final String theValue) throws DrasatorException {
		try {
			// The rules match the list form: null gives -1 and invalid or overflowing text throws.
			return theValue == null ? -1 : Integer.parseInt(theValue);
		}
		catch (Exception e) {
			throw new DrasatorException(String.format("Invalid parameter value: %s", theValue));
		}
	}
	
	static <T> T getFirstOrNull(final List<T> theList) {
		// Returns null both for a missing list and for an empty one.
		return theList != null && !theList.isEmpty() ? theList.get(0) : null;
	}
	
	static List<String> grabParamIfExists(final String theName, final Map<String, List<String>> theParameters) {
		// A missing key and a key mapped to null both return null. The map itself must not be
		// null.
		return theParameters.containsKey(theName) ? theParameters.get(theName) : null;				
	}

	static String urlDecode(final String theParamName) {
        try {
			// A "+" decodes to a space and "%20" to a space. A malformed % escape throws
			// IllegalArgumentException. UTF-8 is always supported, so the fallback is not reached.
			return URLDecoder.decode(theParamName, Charsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			return theParamName;
		}
	}
}
