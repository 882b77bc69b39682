package com.selrobex.drasator.matcher.utils;

public class StringUtils {

	/**
	 * Extracts resource name from type URI
	 * @param theString input type URI
	 * @return cropped type name
	 */
	public static String getTypeName(String theString) {

		// handle prefixed and full URIs
		theString = theString.substring(theString.lastIndexOf(":") + 1);
		theString = theString.substring(theString.lastIndexOf("/") + 1);
		theString = theString.substring(theString.lastIndexOf("#") + 1);

		return theString;
	}
}
