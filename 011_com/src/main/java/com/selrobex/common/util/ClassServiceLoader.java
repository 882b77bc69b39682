package com.selrobex.common.util;

import java.util.List;

/**
 * Loads the classes (not instances) registered for a service in {@code META-INF/services} files.
 */
public final class ClassServiceLoader {

	private ClassServiceLoader() {
		throw new AssertionError();
	}

	/**
	 * The implementation classes registered for the service
	 */
	public static <T> List<Class<? extends T>> classesOf(final Class<T> theService) {
		return ServiceLoaders.classesOf(theService);
	}
}
