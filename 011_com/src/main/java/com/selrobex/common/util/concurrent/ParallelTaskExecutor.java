package com.selrobex.common.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Runs tasks in parallel on its own threads (one per processor by default) and waits for them.
 */
public class ParallelTaskExecutor {

	private final ExecutorService mExecutor;

	private final List<Future<?>> mFutures = new ArrayList<>();

	public ParallelTaskExecutor() {
		this(Runtime.getRuntime().availableProcessors());
	}

	public ParallelTaskExecutor(final int theThreads) {
		mExecutor = Executors.newFixedThreadPool(theThreads, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ParallelTask-%d").build());
	}

	public synchronized <T> Future<T> submit(final Callable<T> theTask) {
		final Future<T> aFuture = mExecutor.submit(theTask);
		mFutures.add(aFuture);
		return aFuture;
	}

	public synchronized Future<?> submit(final Runnable theTask) {
		final Future<?> aFuture = mExecutor.submit(theTask);
		mFutures.add(aFuture);
		return aFuture;
	}

	/**
	 * Wait for all the tasks submitted so far
	 *
	 * @throws ExecutionException the failure of the first task that failed
	 */
	public void waitUntilComplete() throws InterruptedException, ExecutionException {
		final List<Future<?>> aFutures;
		synchronized (this) {
			aFutures = new ArrayList<>(mFutures);
		}
		for (Future<?> aFuture : aFutures) {
			aFuture.get();
		}
	}

	/**
	 * Stop the threads, cancelling the tasks not done
	 */
	public void shutdown() {
		mExecutor.shutdownNow();
		try {
			mExecutor.awaitTermination(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
