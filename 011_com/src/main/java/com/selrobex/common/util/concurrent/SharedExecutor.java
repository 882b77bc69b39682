/*
 * Holds one process-wide ExecutorService, built once when the class loads, which callers reach
 * through get() and stop through shutdown(). The pool uses non-daemon threads and a maximum pool
 * size of 4096. Tasks the pool rejects run on the submitting thread while the pool is still live,
 * and are refused with an exception once it has been shut down. shutdown stops new submissions and
 * then polls for termination, printing its progress to standard output.
 */
package com.selrobex.common.util.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Singleton
public final class SharedExecutor {

    /**
     * A shared executor service that is available for the use of any thread that wishes to execute a task outside of
     * the main thread.
     */
    private static final ExecutorService EXEC =
            Executors2.cachedThreadPoolBuilder()
                      .maxPoolSize(4096)
                      .rejectedExecutionHandler(new SharedExecutor.CallerRunsPolicy())
                      .keepAlive(10, TimeUnit.SECONDS)
                      .threadFactory(new ThreadFactoryBuilder().setPriority(Thread.NORM_PRIORITY)
                                                               .setDaemon(false)
                                                               .setNameFormat("Drasator.Executor-%d")
                                                               .build())
                      .build();


    public static void shutdown() {
        EXEC.shutdown();
        
        System.out.print("Waiting for running tasks to complete...");

        // The wait runs in 10-second slices, up to 3*60 = 180 seconds, which is 18 tries. If every
        // try times out, the loop ends and the method returns without calling shutdownNow, so
        // tasks may still be running.
        final int SLEEP_TIME = 10;
        final int WAIT_TIME = 3*60;
        int waitTimes = WAIT_TIME/SLEEP_TIME;
        while (!EXEC.isTerminated() && waitTimes > 0) {
			try {
				System.out.print(".");
				if (EXEC.awaitTermination(SLEEP_TIME, TimeUnit.SECONDS)) {
					System.out.println("done. Executor service has been shut down.");
					return;
				} else {
					waitTimes--;
				}
			} catch (InterruptedException e) {
                System.err.println("interrupted. Unsafe shutdown might corrupt databases.");
                e.printStackTrace();
                // Restores the interrupt status so that callers further up can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
		}
    }

    /**
     * Gets the shared executor instance.
     */
    public static ExecutorService get() {
        return EXEC;
    }

    /**
     * A rejected execution handler that runs the task in the calling thread.
     */
    public static final class CallerRunsPolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // Before shutdown, a rejected task runs synchronously on the caller, which slows that
            // submitter down. After shutdown, the task is refused instead.
            if (!e.isShutdown()) {
                r.run();
            } else {
                throw new RejectedExecutionException("SharedExecutor has been shut down");
            }
        }
    }
}
