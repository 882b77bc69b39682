/*
 * Wraps another cancel check and adds a time limit from a timer. It counts as cancelled when the
 * delegate is cancelled or the limit is exceeded.
 */
package com.selrobex.common.cancellation;

import com.selrobex.common.timer.Timer;

/**
 * Adds a timeout to proxy cancel criteria
 *
 */
public class TimeoutCancelCheck implements CancelCheck {

	/**
	 * The delegate
	 */
	private final CancelCheck delegate;

	/**
	 * Time criteria
	 */
	private final Timer timer;

	public TimeoutCancelCheck(CancelCheck theDelegate, Timer theTimer) {
		delegate = theDelegate;
		timer = theTimer;
	}

	private boolean isTimeout() {
		// A timeout of 0 disables the limit; for example, elapsed 1200 against timeout 1000 gives
		// true, and any elapsed against timeout 0 gives false.
		return timer.getElapsed() > timer.getTimeout() && timer.getTimeout() != 0;
	}

	@Override
	public void check() {
		delegate.check();
		timer.check();
	}

	@Override
	public boolean isCancelled() {
		return delegate.isCancelled() || isTimeout();
	}

	@Override
	public String getCancellationMessage() {
		String aMessage = delegate.getCancellationMessage();
		return aMessage != null ? aMessage : (isTimeout() ? "The process timed out" : null);
	}
}
