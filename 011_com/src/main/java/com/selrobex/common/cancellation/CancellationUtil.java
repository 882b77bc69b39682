package com.selrobex.common.cancellation;

import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utilities
 */
public class CancellationUtil {

	/**
	 * Default interval for checking
	 */
	private static final int MONITOR_INTERVAL_MS = 500;

	/**
	 * Monitor a process for cancellation; when canceled, call the given killer function. The process will be ran asynchronously.
	 */
	public static void monitorAsync(Runnable process, Runnable killer, CancelCheck cancelCheck) {
		monitorAsync(() -> {
			process.run();
			return Optional.empty();
		}, killer, cancelCheck);
	}

	/**
	 * Monitor a process for cancellation; when canceled, call the given killer function. The process will be ran asynchronously.
	 *
	 * @param process     The main process to run.
	 * @param killer      A method to stop/kill the process. When this function is called, the main worker process is expected to exit.
	 * @param cancelCheck The cancellation criteria
	 */
	public static <T> T monitorAsync(Callable<T> process, Runnable killer, CancelCheck cancelCheck) {
		// The process runs on a daemon thread while the caller polls; its result or failure is
		// handed back through these references.
		AtomicReference<Throwable> e = new AtomicReference<>(null);
		AtomicReference<T> result = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch(1);

		DaemonExecutor.get().execute(() -> {
			try {
				result.set(process.call());
			}
			catch (Throwable t) {
				e.set(t);
			}
			finally {
				// Counted down in finally so the polling loop ends whether the process returned or
				// threw.
				latch.countDown();
			}
		});

		// Polls every 500 ms, and interrupts of the caller do not end the wait. killer runs only
		// through the callback given to cancelCheck, and may be asked for again on each later poll
		// until the process finishes.
		while (!Uninterruptibles.awaitUninterruptibly(latch, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
			cancelCheck.check(err -> {
				killer.run();
			});
		}

		if (e.get() != null) {
			// Unchecked failures are rethrown as they are; checked ones are wrapped.
			Throwables.throwIfUnchecked(e.get());
			throw new RuntimeException(e.get());
		}

		return result.get();
	}

	/**
	 * Monitor a process for cancellation; when canceled, call the given killer function. The process will be ran synchronously.
	 */
	public static void monitorSync(Runnable process, Runnable killer, CancelCheck cancelCheck) {
		monitorSync(() -> {
			process.run();
			return null;
		}, killer, cancelCheck);
	}

	/**
	 * Monitor a process for cancellation; when canceled, call the given killer function. The process will be ran synchronously.
	 *
	 * @param process     The main process to run.
	 * @param killer      A method to stop/kill the process. When this function is called, the main worker process is expected to exit.
	 * @param cancelCheck The cancellation criteria
	 */
	public static <T> T monitorSync(Callable<T> process, Runnable killer, CancelCheck cancelCheck) {
		CountDownLatch latch = new CountDownLatch(1);

		// Here the roles swap: the process runs on the caller's thread and the daemon thread does
		// the polling.
		DaemonExecutor.get().execute(() -> {
			while (!Uninterruptibles.awaitUninterruptibly(latch, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
				// make sure everyone stops working
				cancelCheck.check(err -> {
					killer.run();
				});
			}
		});

		try {
			return process.call();
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException(e);
		}
		finally {
			// Stops the monitor on success or failure; it notices within one 500 ms interval.
			latch.countDown();
		}
	}

}
