package com.selrobex.common.util.concurrent;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * A shared fork/join pool for parallel work, with a thread per processor.
 */
public final class SharedForkJoinExecutor {

	private static final ForkJoinPool POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors(), aPool -> {
		final java.util.concurrent.ForkJoinWorkerThread aThread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(aPool);
		aThread.setName("Drasator.ForkJoin-" + aThread.getPoolIndex());
		aThread.setDaemon(true);
		return aThread;
	}, null, false);

	private SharedForkJoinExecutor() {
		throw new AssertionError();
	}

	public static ForkJoinPool get() {
		return POOL;
	}

	/**
	 * Stop taking tasks and wait (up to a minute) for the running ones
	 */
	public static void shutdown() {
		POOL.shutdown();
		try {
			POOL.awaitTermination(1, TimeUnit.MINUTES);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
