package com.selrobex.common.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

/**
 * Closes several resources, attempting each even when closing one fails. The first failure is
 * thrown, with the later ones added to it as suppressed; a checked one is wrapped (an
 * {@link IOException} in an {@link UncheckedIOException}, others in a {@link RuntimeException}).
 */
public final class AutoCloser implements AutoCloseable {

	/**
	 * A function that may fail with any exception
	 */
	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T theArg) throws Exception;
	}

	private final Deque<AutoCloseable> mResources = new ArrayDeque<>();

	private AutoCloser() {
	}

	/**
	 * A closer with nothing registered
	 */
	public static AutoCloser create() {
		return new AutoCloser();
	}

	/**
	 * Register the resource to be closed by {@link #close()}; resources are closed in the reverse
	 * order of their registration. Null is ignored.
	 *
	 * @return the resource
	 */
	public synchronized <C extends AutoCloseable> C register(final C theResource) {
		if (theResource != null) {
			mResources.push(theResource);
		}
		return theResource;
	}

	/**
	 * Close the registered resources, last registered first
	 */
	@Override
	public void close() {
		final AutoCloseable[] aResources;
		synchronized (this) {
			aResources = mResources.toArray(new AutoCloseable[0]);
			mResources.clear();
		}
		close(aResources);
	}

	/**
	 * Close the resources in the given order (null ones are skipped), attempting each
	 */
	public static void close(final AutoCloseable... theResources) {
		Throwable aError = null;
		for (AutoCloseable aResource : theResources) {
			if (aResource == null) {
				continue;
			}
			try {
				aResource.close();
			}
			catch (Throwable e) {
				if (aError == null) {
					aError = e;
				}
				else if (aError != e) {
					aError.addSuppressed(e);
				}
			}
		}
		if (aError != null) {
			throw unchecked(aError);
		}
	}

	/**
	 * Close the resources in the given order (null ones are skipped), attempting each, and hand each
	 * failure to the given handler instead of throwing it
	 */
	public static void close(final java.util.function.Consumer<? super Throwable> theErrorHandler, final AutoCloseable... theResources) {
		for (AutoCloseable aResource : theResources) {
			if (aResource == null) {
				continue;
			}
			try {
				aResource.close();
			}
			catch (Throwable e) {
				theErrorHandler.accept(e);
			}
		}
	}

	/**
	 * Close the resources in their order (null ones are skipped), attempting each
	 */
	public static void close(final Iterable<? extends AutoCloseable> theResources) {
		final java.util.List<AutoCloseable> aResources = new java.util.ArrayList<>();
		theResources.forEach(aResources::add);
		close(aResources.toArray(new AutoCloseable[0]));
	}

	/**
	 * Close the resources, attempting each, adding their failures to the given error as suppressed
	 */
	public static void closeSuppressedBy(final Throwable theError, final AutoCloseable... theResources) {
		for (AutoCloseable aResource : theResources) {
			if (aResource == null) {
				continue;
			}
			try {
				aResource.close();
			}
			catch (Throwable e) {
				if (e != theError) {
					theError.addSuppressed(e);
				}
			}
		}
	}

	/**
	 * The function's result on the resource. If the function fails, the resource is closed (its
	 * failure added as suppressed) and the failure turned into the exception thrown by the given
	 * function.
	 */
	public static <C extends AutoCloseable, R> R applyAndCloseOnError(final C theResource, final ThrowingFunction<? super C, ? extends R> theFunction,
	                                                                  final Function<? super Throwable, ? extends RuntimeException> theErrorFunction) {
		try {
			return theFunction.apply(theResource);
		}
		catch (Throwable e) {
			closeSuppressedBy(e, theResource);
			throw theErrorFunction.apply(e);
		}
	}

	private static RuntimeException unchecked(final Throwable theError) {
		if (theError instanceof RuntimeException) {
			return (RuntimeException) theError;
		}
		if (theError instanceof Error) {
			throw (Error) theError;
		}
		if (theError instanceof IOException) {
			return new UncheckedIOException((IOException) theError);
		}
		return new RuntimeException(theError);
	}
}
