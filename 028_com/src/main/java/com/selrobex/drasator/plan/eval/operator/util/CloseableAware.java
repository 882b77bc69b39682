package com.selrobex.drasator.plan.eval.operator.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides the means to pass a {@link Closeable} between operators, and track if the instance has been closed.
 *
 */
public class CloseableAware<T extends Closeable> implements Closeable {

	/**
	 * The delegate closeable.
	 */
	private final T mInstance;

	/**
	 * The close status of <a>mInstance</a>
	 */
	private AtomicBoolean mClosed;

	/**
	 * Create a new CloseableAware which will hold a reference to the instance.
	 * 
	 * @param theInstance the instance
	 */
	public CloseableAware(final T theInstance) {
		mInstance = theInstance;
		mClosed = new AtomicBoolean(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		// compareAndSet closes the delegate at most once, even with concurrent callers. The flag
		// is set first, so a close that throws still counts as closed.
		if (mClosed.compareAndSet(false, true)) {
			mInstance.close();
		}
	}

	/**
	 * Return whether the delegate closeable has been closed.
	 * 
	 * @return whether the closeable has been closed.
	 */
	public boolean isClosed() {
		return mClosed.get();
	}

	/**
	 * Return the wrapped T instance, does not check closed status.
	 * 
	 * @return the wrapped instance
	 */
	public T get() {
		// Returns the instance even after it has been closed.
		return mInstance;
	}
}
