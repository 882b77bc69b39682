package com.selrobex.common.cancellation;

import com.google.common.base.Preconditions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public interface CancellationPoint extends AutoCloseable, CancelCheck, Cancellable {

	/**
	 * Get a process description for this cancellation point.
	 *
	 * This can be used to present useful information to an end user about the operations
	 * taking place, and working with an other process to coordinate behavior.
	 */
	String getProcessDescription();

	/**
	 * Cancel this cancellation point with no details as why.
	 * This method helps avoiding ambiguity while calling cancel(null).
	 *
	 */
	void cancel();

	/**
	 * Returns the message, or otherwise detailed description of the cancellation cause, if one has been set.
	 * 
	 */
	@Override
	@Nullable
	String getCancellationMessage();

	/**
	 * Wait for this cancellation point to be handled.
	 *
	 * @param theTimeout wait timeout
	 * @param theUnit type of unit
	 */
	void wait(long theTimeout, TimeUnit theUnit) throws InterruptedException, ExecutionException, TimeoutException;

	/**
	 * Close this cancellation point without throwing a checked exception.
	 */
	@Override
	void close();

	/**
	 * Helper method. Returns a CancellationPoint that won't close.
	 */
	public static CancellationPoint uncloseable(CancellationPoint thePoint) {
		// close() is ignored, so a point can be handed to code that closes what it receives
		// without ending the point.
		return new DelegatingCancellationPoint(thePoint) {
			@Override
			public void close() {
				// nothing
			}
		};
	}

	/**
	 * Creates a cancellation point out of the given description and cancel check. The resulting
	 * cancel point simply keeps the given cancel check along with whether or not it has been cancelled or not.
	 *
	 * @param description the cancel point name
	 * @param check whether the cancel point is cancelled
	 * @return the cancel point
	 */
	public static CancellationPoint forCancelCheck(final String description, final CancelCheck check) {
		// check must not be null; description is not checked.
		Preconditions.checkNotNull(check);
		return new CancellationPoint() {
			// UNKNOWN_CAUSE marks cancel() without a cause. check() leaves the cause out of its
			// message when the stored cause equals it.
			private static final String UNKNOWN_CAUSE = "";
			private final AtomicReference<String> mCause = new AtomicReference<>(null);

			@Override
			public void check() {
				// The wrapped check runs first, so its exception takes precedence over this
				// point's own cancellation.
				check.check();
				final String cause = mCause.get();
				if(cause != null) {
					throw new CancellationException(description + " got cancelled" + (cause.equals(UNKNOWN_CAUSE) ? "" : ": " + cause));
				}
			}

			@Override
			public boolean isCancelled() {
				return check.isCancelled() || mCause.get() != null;
			}

			@Override
			public String getProcessDescription() {
				return description;
			}

			@Override
			public void cancel() {
				cancel(UNKNOWN_CAUSE);
			}

			@Override
			public void cancel(final String theCause) {
				// Only the first cause is kept and later cancels are ignored. A null cause leaves
				// the point uncancelled, because null means not cancelled.
				mCause.compareAndSet(null, theCause);
			}

			@Override
			public String getCancellationMessage() {
				// The wrapped check's message takes priority whenever it reports cancellation.
				return check.isCancelled() ? check.getCancellationMessage() : mCause.get();
			}

			@Override
			public void wait(final long timeout, final TimeUnit unit) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
			}
		};
	}
}
