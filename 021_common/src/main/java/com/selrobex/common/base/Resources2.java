package com.selrobex.common.base;

import java.net.URL;

/**
 * Resource lookup helpers.
 */
public final class Resources2 {

	private Resources2() {
		throw new AssertionError();
	}

	/**
	 * The resource, named relative to the class's package (or absolute with a leading slash)
	 *
	 * @throws IllegalArgumentException if there is no such resource
	 */
	public static URL getResource(final Class<?> theClass, final String theName) {
		final URL aURL = theClass.getResource(theName);
		if (aURL == null) {
			throw new IllegalArgumentException(String.format("Resource %s relative to %s not found", theName, theClass.getName()));
		}
		return aURL;
	}
}
