package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flushes a {@link Flushable} when run, on the calling thread or on an executor.
 */
public abstract class Flusher implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(Flusher.class);

	protected final Flushable mFlushable;

	protected Flusher(Flushable theFlushable) {
		mFlushable = theFlushable;
	}

	/**
	 * A flusher that flushes on the calling thread; a failed flush is thrown as an {@link UncheckedIOException}.
	 */
	public static Flusher sync(Flushable theFlushable) {
		return new Flusher(theFlushable) {
			@Override
			public void run() {
				try {
					mFlushable.flush();
				}
				catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/**
	 * A flusher that hands the flush to the executor and returns at once. A run while a flush is
	 * waiting to start adds no second flush, since the waiting one covers it; a failed flush is logged.
	 */
	public static Flusher async(Flushable theFlushable, Executor theExecutor) {
		return new Flusher(theFlushable) {
			private final AtomicBoolean mPending = new AtomicBoolean(false);

			@Override
			public void run() {
				if (mPending.compareAndSet(false, true)) {
					theExecutor.execute(() -> {
						mPending.set(false);
						try {
							mFlushable.flush();
						}
						catch (IOException | RuntimeException e) {
							LOGGER.error("Error flushing {}", mFlushable, e);
						}
					});
				}
			}
		};
	}
}
