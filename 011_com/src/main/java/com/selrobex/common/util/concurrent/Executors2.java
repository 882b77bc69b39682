package com.selrobex.common.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builders of executors, beyond {@link Executors}.
 */
public final class Executors2 {

	private Executors2() {
		throw new AssertionError();
	}

	/**
	 * A builder of a cached thread pool: threads are made as tasks come (up to the maximum) and end
	 * after being idle for the keep alive time.
	 */
	public static CachedThreadPoolBuilder cachedThreadPoolBuilder() {
		return new CachedThreadPoolBuilder();
	}

	public static final class CachedThreadPoolBuilder {
		private int mMaxPoolSize = Integer.MAX_VALUE;

		private long mKeepAlive = 60;

		private TimeUnit mKeepAliveUnit = TimeUnit.SECONDS;

		private ThreadFactory mThreadFactory = Executors.defaultThreadFactory();

		private RejectedExecutionHandler mRejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

		private CachedThreadPoolBuilder() {
		}

		public CachedThreadPoolBuilder maxPoolSize(final int theMaxPoolSize) {
			mMaxPoolSize = theMaxPoolSize;
			return this;
		}

		public CachedThreadPoolBuilder keepAlive(final long theTime, final TimeUnit theUnit) {
			mKeepAlive = theTime;
			mKeepAliveUnit = theUnit;
			return this;
		}

		public CachedThreadPoolBuilder threadFactory(final ThreadFactory theThreadFactory) {
			mThreadFactory = theThreadFactory;
			return this;
		}

		public CachedThreadPoolBuilder rejectedExecutionHandler(final RejectedExecutionHandler theHandler) {
			mRejectedExecutionHandler = theHandler;
			return this;
		}

		/**
		 * When all the threads are busy, the submitting thread runs the task
		 */
		public CachedThreadPoolBuilder callerRuns() {
			return rejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		}

		public ThreadPoolExecutor build() {
			return new ThreadPoolExecutor(0, mMaxPoolSize, mKeepAlive, mKeepAliveUnit, new SynchronousQueue<>(), mThreadFactory, mRejectedExecutionHandler);
		}
	}
}
