package com.selrobex.common.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A shared executor for background tasks; its threads are daemons, so they never keep the JVM alive.
 */
public final class DaemonExecutor {

	private static final ExecutorService EXEC = Executors2.cachedThreadPoolBuilder()
	                                                      .keepAlive(10, TimeUnit.SECONDS)
	                                                      .callerRuns()
	                                                      .threadFactory(new ThreadFactoryBuilder().setDaemon(true)
	                                                                                               .setNameFormat("Drasator.DaemonExecutor-%d")
	                                                                                               .build())
	                                                      .build();

	private DaemonExecutor() {
		throw new AssertionError();
	}

	public static ExecutorService get() {
		return EXEC;
	}

	/**
	 * Stop taking tasks and wait (up to a minute) for the running ones
	 */
	public static void shutdown() {
		EXEC.shutdown();
		try {
			EXEC.awaitTermination(1, TimeUnit.MINUTES);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
