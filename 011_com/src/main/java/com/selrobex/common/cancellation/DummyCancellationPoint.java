package com.selrobex.common.cancellation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A cancellation point that belongs to no managed process: it is cancelled only through its own
 * {@link #cancel} calls (e.g. on a timeout), after which {@link #check()} throws. There is nothing
 * to wait for and nothing to close.
 */
public class DummyCancellationPoint implements CancellationPoint {

	/**
	 * The cause given to {@link #cancel()}
	 */
	private static final String UNKNOWN_CAUSE = "";

	private final AtomicReference<String> mCause = new AtomicReference<>();

	@Override
	public String getProcessDescription() {
		return "no process";
	}

	@Override
	public void cancel() {
		cancel(UNKNOWN_CAUSE);
	}

	/**
	 * Cancel the point; only the first cause is kept
	 */
	@Override
	public void cancel(final String theCause) {
		mCause.compareAndSet(null, theCause == null ? UNKNOWN_CAUSE : theCause);
	}

	@Override
	public String getCancellationMessage() {
		final String aCause = mCause.get();
		return aCause == null || aCause.equals(UNKNOWN_CAUSE) ? null : aCause;
	}

	@Override
	public void check() {
		final String aCause = mCause.get();
		if (aCause != null) {
			throw new CancellationException("Operation cancelled" + (aCause.equals(UNKNOWN_CAUSE) ? "" : ": " + aCause));
		}
	}

	@Override
	public boolean isCancelled() {
		return mCause.get() != null;
	}

	/**
	 * Returns at once: no process runs under this point
	 */
	@Override
	public void wait(final long theTimeout, final TimeUnit theUnit) {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "DummyCancellationPoint" + (isCancelled() ? "(cancelled)" : "");
	}
}
