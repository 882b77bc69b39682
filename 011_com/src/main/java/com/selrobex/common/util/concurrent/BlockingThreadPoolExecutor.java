package com.selrobex.common.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool implementation that will block on submission of tasks
 * if the total number of tasks has breached a preset limit.  This has
 * been implemented as an extension to {@link ThreadPoolExecutor} so that
 * the semaphore is released once a task has finished executing.
 */
public final class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Bounds the number of tasks that have been submitted but have not yet finished
	 */
	private final Semaphore mSemaphore;

	/**
	 * The exception handler
	 */
	private ExceptionHandler mExceptionHandler = new SilentExceptionHandler();

	/**
	 * Constructs a new instance with the specified parameters. The only difference is the addition of an integer upper bound on how many tasks may be pending.
	 *
	 * @see java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit, java.util.concurrent.BlockingQueue)
	 */
	public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime, TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, int theBoundedSize) {
		super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue);
		// The permit count bounds tasks accepted but not yet finished. With 0 permits, execute
		// never returns unless the submitting thread is interrupted.
		this.mSemaphore = new Semaphore(theBoundedSize);
	}

	/**
	 * Constructs a new instance with the specified parameters. The only difference is the addition of an integer upper bound on how many tasks may be pending.
	 *
	 * @see java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit, java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory)
	 */
	public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime, TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, ThreadFactory theThreadFactory, int theBoundedSize) {
		super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theThreadFactory);
		this.mSemaphore = new Semaphore(theBoundedSize);
	}

	/**
	 * Constructs a new instance with the specified parameters. The only difference is the addition of an integer upper bound on how many tasks may be pending.
	 *
	 * @see java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit, java.util.concurrent.BlockingQueue, java.util.concurrent.RejectedExecutionHandler)
	 */
	public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime, TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, RejectedExecutionHandler theRejectedExecutionHandler, int theBoundedSize) {
		super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theRejectedExecutionHandler);
		this.mSemaphore = new Semaphore(theBoundedSize);
	}

	/**
	 * Constructs a new instance with the specified parameters. The only difference is the addition of an integer upper bound on how many tasks may be pending.
	 *
	 * @see java.util.concurrent.ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit, java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory, java.util.concurrent.RejectedExecutionHandler)
	 */
	public BlockingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime, TimeUnit theTimeUnit, BlockingQueue<Runnable> theWorkQueue, ThreadFactory theThreadFactory, RejectedExecutionHandler theRejectedExecutionHandler, int theBoundedSize) {
		super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theThreadFactory, theRejectedExecutionHandler);
		this.mSemaphore = new Semaphore(theBoundedSize);
	}

	/**
	 * Set the exception handler to {@code theExceptionHandler} replacing
	 * the current handler
	 *
	 * @param theExceptionHandler
	 */
	public void setExceptionHandler(ExceptionHandler theExceptionHandler) {
		// A null handler causes a NullPointerException in afterExecute the first time a task ends
		// with a failure.
		mExceptionHandler = theExceptionHandler;
	}

	/* (non-Javadoc)
		 * @see java.util.concurrent.AbstractExecutorService#execute(java.lang.Runnable)
		 */
	@Override
	public void execute(Runnable theRunnable) {
		// An interrupt during the wait restores the thread's interrupt status and rejects the task,
		// so execute otherwise returns only once a permit is held.
		try {
			mSemaphore.acquire();
		} catch (InterruptedException e) {
			// No permit was taken, so there is nothing to hand back
			Thread.currentThread().interrupt();

			throw new RejectedExecutionException("Interrupted while waiting to submit task", e);
		}

		// A task the pool refuses never reaches afterExecute, so the permit taken above is handed
		// back here before rethrowing. Without this, each rejection would shrink the bound by one
		// for good.
		try {
			super.execute(theRunnable);
		} catch (RuntimeException err) {
			mSemaphore.release();

			throw err;
		} catch (Error err) {
			mSemaphore.release();

			throw err;
		}
	}

	/* (non-Javadoc)
		 *
		 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable, java.lang.Throwable)
		 */
	@Override
	protected void afterExecute(Runnable theRunnable, Throwable theThrowable) {
		// Released first, so the permit comes back even if the superclass hook or the exception
		// handler throws.
		mSemaphore.release();

		super.afterExecute(theRunnable, theThrowable);

		Throwable t = theThrowable;
		// Tasks passed in through submit() arrive wrapped in a Future that captures their failure.
		// For those, theThrowable is null and the cause has to be read back from the Future.
		if (t == null && theRunnable instanceof Future<?>) {
			try {
				// theRunnable may not have completed yet, in which
				// case we don't want to block or throw an exception
				Future<?> aFuture = (Future<?>) theRunnable;

				if (aFuture.isDone()) {
					aFuture.get();
				}
			}
			catch (CancellationException aCancelled) {
				t = aCancelled;
			}
			catch (ExecutionException aEx) {
				// Unwrapped so the handler sees the task's own exception rather than the wrapper.
				t = aEx.getCause();
			}
			catch (InterruptedException aIntEx) {
				// Preserve thread's contract of signaling it's execution has been interrupted
				Thread.currentThread().interrupt();
			}
		}

		if(t != null) {
			mExceptionHandler.handleException(t);
		}
	}

	/**
	 * Handler for exceptions thrown while executing tasks
	 *
	 */
	public interface ExceptionHandler {

		/**
		 * Handle the specified exception
		 *
		 * @param theThrowable
		 */
		void handleException(Throwable theThrowable);
	}

	/**
	 * Suppress all exceptions
	 *
	 */
	public static class SilentExceptionHandler implements ExceptionHandler {

		/* (non-Javadoc)
				 * @see com.selrobex.common.util.concurrent.BlockingThreadPoolExecutor.ExceptionHandler#handleException(java.lang.Throwable)
				 */
		@Override
		public void handleException(Throwable theThrowable) {
			// Silently suppress
		}
	}
}
