package com.selrobex.common.base;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Disposes the objects registered with it, last registered first, each once.
 */
public final class Disposer implements Disposable {

	private final Deque<Disposable> mDisposables = new ArrayDeque<>();

	/**
	 * Register the object to be disposed (null is ignored)
	 *
	 * @return the object
	 */
	public synchronized <D extends Disposable> D register(final D theDisposable) {
		if (theDisposable != null) {
			mDisposables.push(theDisposable);
		}
		return theDisposable;
	}

	/**
	 * Dispose the registered objects, attempting each; the first failure is thrown with the later
	 * ones added as suppressed
	 */
	@Override
	public void dispose() {
		RuntimeException aError = null;
		while (true) {
			final Disposable aNext;
			synchronized (this) {
				aNext = mDisposables.poll();
			}
			if (aNext == null) {
				break;
			}
			try {
				aNext.dispose();
			}
			catch (RuntimeException e) {
				if (aError == null) {
					aError = e;
				}
				else {
					aError.addSuppressed(e);
				}
			}
		}
		if (aError != null) {
			throw aError;
		}
	}
}
