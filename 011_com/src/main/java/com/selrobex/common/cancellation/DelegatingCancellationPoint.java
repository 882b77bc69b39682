/*
 * Wraps another cancellation point and forwards every call, toString included, to it unchanged. A
 * subclass can override only the calls it means to alter and inherit the rest.
 */
package com.selrobex.common.cancellation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link CancellationPoint} that hands every call to another one; subclasses change some calls.
 */
public class DelegatingCancellationPoint implements CancellationPoint {

	private final CancellationPoint mDelegate;

	public DelegatingCancellationPoint(final CancellationPoint theDelegate) {
		// The delegate is not checked here; with a null delegate, the first forwarded call throws
		// NullPointerException.
		mDelegate = theDelegate;
	}

	/**
	 * Lets subclasses reach the wrapped point from their overrides.
	 */
	protected CancellationPoint getDelegate() {
		return mDelegate;
	}

	@Override
	public String getProcessDescription() {
		return mDelegate.getProcessDescription();
	}

	@Override
	public void cancel() {
		mDelegate.cancel();
	}

	@Override
	public void cancel(final String theCause) {
		mDelegate.cancel(theCause);
	}

	@Override
	public String getCancellationMessage() {
		return mDelegate.getCancellationMessage();
	}

	@Override
	public void wait(final long theTimeout, final TimeUnit theUnit) throws InterruptedException, ExecutionException, TimeoutException {
		mDelegate.wait(theTimeout, theUnit);
	}

	@Override
	public void check() {
		mDelegate.check();
	}

	@Override
	public boolean isCancelled() {
		return mDelegate.isCancelled();
	}

	@Override
	public void close() {
		mDelegate.close();
	}

	/**
	 * Forwarded too, so a wrapper prints exactly like the point it wraps.
	 */
	@Override
	public String toString() {
		return mDelegate.toString();
	}
}
