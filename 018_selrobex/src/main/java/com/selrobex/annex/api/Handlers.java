package com.selrobex.annex.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.openrdf.repository.Repository;

/**
 * Makes {@link AnnexHandler}s over a repository: each handler class has a constructor that takes the
 * {@link Repository} it works on.
 */
public final class Handlers {

	private Handlers() {
		throw new AssertionError();
	}

	/**
	 * A new handler of the given class working on the repository
	 *
	 * @throws IllegalArgumentException if the class has no constructor taking a Repository
	 */
	public static <T extends AnnexHandler> T of(final Class<T> theType, final Repository theRepository) {
		try {
			final Constructor<T> aConstructor = theType.getDeclaredConstructor(Repository.class);
			aConstructor.setAccessible(true);
			return aConstructor.newInstance(theRepository);
		}
		catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(theType.getName() + " cannot be made over a repository", e);
		}
		catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		}
		catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
