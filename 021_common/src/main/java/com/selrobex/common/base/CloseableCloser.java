package com.selrobex.common.base;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Closes the resources registered with it, last registered first, attempting each even when closing
 * one fails; the first failure is thrown with the later ones added as suppressed.
 */
public final class CloseableCloser implements java.io.Closeable {

	private final Deque<Object> mResources = new ArrayDeque<>();

	private CloseableCloser() {
	}

	public static CloseableCloser create() {
		return new CloseableCloser();
	}

	/**
	 * Register the resource (null is ignored)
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
	 * Register the resource (null is ignored)
	 *
	 * @return the resource
	 */
	public synchronized <C extends Closeable<?>> C register(final C theResource) {
		if (theResource != null) {
			mResources.push(theResource);
		}
		return theResource;
	}

	@Override
	public void close() throws IOException {
		final Object[] aResources;
		synchronized (this) {
			aResources = mResources.toArray();
			mResources.clear();
		}
		Throwable aError = null;
		for (Object aResource : aResources) {
			try {
				if (aResource instanceof AutoCloseable) {
					((AutoCloseable) aResource).close();
				}
				else {
					((Closeable<?>) aResource).close();
				}
			}
			catch (Throwable e) {
				if (aError == null) {
					aError = e;
				}
				else {
					aError.addSuppressed(e);
				}
			}
		}
		if (aError instanceof IOException) {
			throw (IOException) aError;
		}
		if (aError instanceof RuntimeException) {
			throw (RuntimeException) aError;
		}
		if (aError instanceof Error) {
			throw (Error) aError;
		}
		if (aError != null) {
			throw new IOException(aError);
		}
	}
}
