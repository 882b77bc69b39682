// Stand-in for com.clarkparsia.license.VersionValidator of the maker's licence library (not served): tells a single
// product version (7.4.5, 7.0.0-beta2) from a version expression that a licence may cover (7.*, [7.0,8.0)).
package com.clarkparsia.license;

import java.util.regex.Pattern;

public final class VersionValidator {

	private static final String NUMBER = "\\d+(?:\\.\\d+)*(?:-[A-Za-z0-9.]+)?";

	private static final Pattern VERSION_NUMBER = Pattern.compile(NUMBER);

	/**
	 * A version number, a wildcard ({@code *}, {@code 7.*}, {@code 7.1.*}) or a range with one or both ends
	 * ({@code [7.0,8.0)}, {@code [7.0,)}); brackets include the end, parentheses leave it out.
	 */
	private static final Pattern VERSION_EXPRESSION = Pattern.compile(NUMBER
	                                                                  + "|(?:\\d+\\.)*\\*"
	                                                                  + "|[\\[(]\\s*(?:" + NUMBER + ")?\\s*,\\s*(?:" + NUMBER + ")?\\s*[\\])]");

	private VersionValidator() {
	}

	/**
	 * Whether the text is one version, such as {@code 7.4.5}.
	 */
	public static boolean isValidVersionNumber(final String theVersion) {
		return theVersion != null && VERSION_NUMBER.matcher(theVersion.trim()).matches();
	}

	/**
	 * Whether the text is a version or a version expression that covers several versions.
	 */
	public static boolean isValidVersionExpression(final String theVersion) {
		return theVersion != null && VERSION_EXPRESSION.matcher(theVersion.trim()).matches();
	}
}
