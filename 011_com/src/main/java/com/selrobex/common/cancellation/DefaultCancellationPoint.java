/*
 * Tracks one registered process for its manager through two pieces of state: mCause records why it
 * was cancelled, and mRootFuture completes when the process closes the point. cancel stores a
 * cause once, and check throws the thrower's exception built from that cause. wait blocks on the
 * future, and close completes it and removes the point from the manager's per-database list.
 */
package com.selrobex.common.cancellation;

import com.google.common.base.Preconditions;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation holds the cancellation cause (if any) and throws the exception created by its cancellation thrower with that if {@link #check()} is called.
 *
 *
 */
public final class DefaultCancellationPoint implements CancellationPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCancellationPoint.class);
	private static final String CLOSED_MSG = "Cancellation point is closed";

	private final String mDatabaseName;
	private final String mProcessDescription;
	private final Throwable mThrowable;
	private final CompletableFuture<Boolean> mRootFuture;
	private final CancellationManager mCancellationManager;
	private final Function<String, ? extends RuntimeException> mCancellationThrower;
	/**
	 * Null means the point is active and not cancelled. The first cause set wins. close overwrites
	 * it with CLOSED_MSG, so isCancelled also reports true after closing.
	 */
	private final AtomicReference<String> mCause = new AtomicReference<>(null);

	/**
	 * Create a cancellation point.
	 *
	 * @param theProcessDescription  a description of the process
	 * @param theCancellationManager the cancellation manager
	 * @param theDatabaseName        the database on which this process operates
	 * @param theCancellationThrower the exception thrower
	 */
	DefaultCancellationPoint(final String theProcessDescription,
							 final CancellationManager theCancellationManager,
							 final String theDatabaseName,
							 final Function<String, ? extends RuntimeException> theCancellationThrower) {
		mDatabaseName = theDatabaseName;
		mRootFuture = new CompletableFuture<>();
		mProcessDescription = theProcessDescription;
		mCancellationThrower = theCancellationThrower;
		mCancellationManager = theCancellationManager;
		// Built at construction, so it captures the stack of the thread that registered the point;
		// wait logs it on timeout to show where an unclosed point came from.
		mThrowable = new RuntimeException("");
	}

	@Override
	@Nullable
	public String getCancellationMessage() {
		String cause = mCause.get();
		if (cause != null) {
			// An empty cause has no text of its own, so the message is taken from the exception
			// the thrower builds for it.
			if (cause.isEmpty()) {
				return mCancellationThrower.apply(cause).getMessage();
			}
			return cause;
		}
		return null;
	}

	@Override
	public String getProcessDescription() {
		return mProcessDescription;
	}

	public static Supplier<CancellationPoint> wrap(CancellationPoint theCancellationPoint) {
		return () -> theCancellationPoint;
	}

	@Override
	public void check() {
		if (mCause.get() != null) {
			// This only trips with assertions enabled; close stores the same constant, so an
			// identity comparison detects a closed point.
			assert mCause.get() != CLOSED_MSG : "Used closed cancellation point";
			throw mCancellationThrower.apply(mCause.get());
		}
	}

	@Override
	public boolean isCancelled() {
		return mCause.get() != null;
	}

	@Override
	public void cancel() {
		cancel(mProcessDescription + " has been cancelled");
	}

	@Override
	public void cancel(String theCause) {
		Preconditions.checkNotNull(theCause);
		// compareAndSet keeps the first cause, so later cancels, including any after close, change
		// nothing and log nothing.
		if (mCause.compareAndSet(null, theCause)) {
			LOGGER.info(theCause);
		}
	}

	@Override
	public void wait(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		try {
			mRootFuture.get(timeout, unit);
		}
		catch (TimeoutException theE) {
			LOGGER.warn("This cancellation point hasn't been closed, please report this stack trace to support:", mThrowable);
			throw theE;
		}
	}

	@Override
	public void close() {
		// complete returns false once the future is done, so a repeated close returns here and
		// unregisters only once.
		if (!mRootFuture.complete(true)) {
			return;
		}

		try {
			mCause.set(CLOSED_MSG);
		}
		finally {
			// This runs in finally so the manager always drops the point, and removes the
			// database's list once it becomes empty.
			mCancellationManager.unregisterCancellationPoint(this, mDatabaseName);
		}
	}

	@Override
	public String toString() {
		return mProcessDescription + ". Database: " + mDatabaseName;
	}

	public String getDatabaseName() {
		return mDatabaseName;
	}
}
