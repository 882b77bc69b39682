package com.selrobex.common.rdf.rio;

import com.selrobex.common.util.concurrent.SharedExecutor;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>A thread-safe context used to manage producer and consumer threads.</p>
 *
 * <p>The {@link #shared() global} context runs its threads on the shared background worker thread pool and caps the number of
 * producer and consumer threads that may be running at any given time.</p>
 *
 * <p>The global context itself cannot be modified, but a local context can be configured with its own limits on the amount of
 * producer and consumer threads, on top of the limits of the context it delegates to.</p>
 *
 * @see com.selrobex.common.util.concurrent.SharedExecutor
 */
public abstract class ProcessorContext {

	/**
	 * Unless otherwise specified, the default number of threads that will be allowed to be used for producing (parsing) RDF statements is
	 * half of the number of processing cores available on the system.
	 */
	public static final int DEFAULT_MAX_PARSER_COUNT = Math.max(1, Runtime.getRuntime().availableProcessors()/2);

	/**
	 * Unless otherwise specified, the default number of threads that will be allowed to be used for consumers (handling/writing) RDF statements
	 * is half of the number of processing cores available on the system.
	 */
	public static final int DEFAULT_MAX_HANDLER_COUNT = DEFAULT_MAX_PARSER_COUNT;

	/**
	 * The number of producers that are currently running
	 */
	protected final AtomicInteger mProducersRunning = new AtomicInteger(0);

	/**
	 * The number of consumers that are currently running
	 */
	protected final AtomicInteger mConsumersRunning = new AtomicInteger(0);

	/**
	 * The maximum number of producers that are allowed to run
	 */
	protected int mMaxProducers;

	/**
	 * The maximum number of consumers that are allowed to run
	 */
	protected int mMaxConsumers;

	/**
	 * Create a new {@link ProcessorContext}.
	 *
	 * @param theMaxProducers the maximum number of producers (parsers) allowed
	 * @param theMaxConsumers the maximum number of consumers (handlers) allowed
	 */
	protected ProcessorContext(final int theMaxProducers, final int theMaxConsumers) {
		mMaxProducers = theMaxProducers;
		mMaxConsumers = theMaxConsumers;
	}

	/**
	 * Return the {@link ExecutorService} that should be used when spinning up parsing, handling, writing or converting threads.
	 *
	 * @return the executor
	 */
	abstract ExecutorService getExecutor();

	/**
	 * Return the maximum number of producers (parsers)
	 *
	 * @return the maximum number of producers
	 */
	public int maxProducerCount() {
		return mMaxProducers;
	}

	/**
	 * Return the maximum number of consumers (handlers)
	 *
	 * @return the maximum number of consumers
	 */
	public int maxConsumerCount() {
		return mMaxConsumers;
	}


	/**
	 * Returns whether or not a new producer thread can be started, based on the number of currently running producers and the total number
	 * of producers allowed.
	 *
	 * @return if a producer (parser) can be started
	 */
	public boolean mayStartProducer() {
		return mProducersRunning.get() < maxProducerCount();
	}


	/**
	 * Returns whether or not a new consumer thread can be started, based on the number of currently running consumers and the total number
	 * of consumers that are allowed.
	 *
	 * @return if a consumer (handler) can be started
	 */
	public boolean mayStartConsumer() {
		return mConsumersRunning.get() < maxConsumerCount();
	}

	/**
	 * Returns whether or not a consumer thread must be stopped, based on the number of currently running consumers and the total number of consumers that are allowed.
	 *
	 * @return  a consumer (handler) must be stopped
	 */
	public boolean mustStopConsumer() {
		// A count above the cap, as after the cap is lowered, means a consumer should stop.
		return mConsumersRunning.get() > maxConsumerCount();
	}

	/**
	 * Increment the {@link #mProducersRunning count of producers} and return the new count
	 */
	public int startedProducer() {
		return mProducersRunning.incrementAndGet();
	}

	/**
	 * Increment the {@link #mConsumersRunning count of consumers} and return the new count
	 */
	public int startedConsumer() {
		return mConsumersRunning.incrementAndGet();
	}

	/**
	 * Decrement the {@link #mProducersRunning count of producers} and return the new count
	 */
	public int stoppedProducer() {
		return mProducersRunning.decrementAndGet();
	}

	/**
	 * Decrement the {@link #mConsumersRunning count of consumers}
	 */
	public void stoppedConsumer() {
		mConsumersRunning.decrementAndGet();
	}

	int getRunningProducers() {
		return mProducersRunning.get();
	}

	int getRunningConsumers() {
		return mConsumersRunning.get();
	}

	private static final ExecutorService EXECUTOR = SharedExecutor.get();

	/**
	 * Return the shared processor context
	 *
	 * @return the shared processor context
	 */
	public static ProcessorContext shared() {
		return Global.INSTANCE;
	}

	/**
	 * @see #shared()
	 * @see com.selrobex.common.util.concurrent.SharedExecutor
	 */
	private static final class Global extends ProcessorContext {

		private final ExecutorService mExecutor;

		/**
		 * With 8 processors both defaults are 4, and with 1 processor both are 1.
		 */
		private static final ProcessorContext INSTANCE = new Global(EXECUTOR, Global.DEFAULT_MAX_PARSER_COUNT, DEFAULT_MAX_HANDLER_COUNT);

		/**
		 * Create a new {@link Global}.
		 *
		 * @param theExecutor the {@link ExecutorService} that will be used to start producer and consumer threads
		 * @param theMaxProducerCount the maximum number of producers (parsers) that can be running at any given time
		 * @param theMaxConsumerCount the maximum number of consumers (handlers) that can be running at any given time
		 */
		public Global(final ExecutorService theExecutor, final int theMaxProducerCount, final int theMaxConsumerCount) {
			super(theMaxProducerCount, theMaxConsumerCount);
			mExecutor = theExecutor;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ExecutorService getExecutor() {
			return mExecutor;
		}
	}

	/**
	 * A context with its own limits that also tracks its threads in the context it delegates to.
	 */
	static final class Local extends ProcessorContext {

		/**
		 * The global context that is being used to track the maximum allotments
		 */
		private final ProcessorContext mGlobal;

		/**
		 * Whether or not to dynamically resize the number of consumer threads
		 */
		private boolean mResizeConsumers = true;

		public Local(final ProcessorContext theDelegate) {
			// There is no local limit until a setter is called. Until then the effective limits
			// are the delegate's, through the min in maxProducerCount and maxConsumerCount.
			super(Integer.MAX_VALUE, Integer.MAX_VALUE);

			mGlobal = theDelegate;
		}

		public void setMaxProducers(final int theMaxProducers) {
			// Expected to be positive, which mayStartProducer asserts.
			mMaxProducers = theMaxProducers;
		}

		public void setMaxConsumers(final int theMaxConsumers) {
			Preconditions.checkState(theMaxConsumers > 0, "Must have at least one consumer");
			mMaxConsumers = theMaxConsumers;
		}

		public void setResizeConsumers(final boolean theResizeConsumers) {
			mResizeConsumers = theResizeConsumers;
		}

		@Override
		public ExecutorService getExecutor() {
			return mGlobal.getExecutor();
		}

		@Override
		public int maxProducerCount() {
			return Math.min(mGlobal.maxProducerCount(), mMaxProducers);
		}

		@Override
		public int maxConsumerCount() {
			// Never below one, even if the delegate's limit or the local limit is lower.
			return Math.max(1, Math.min(mGlobal.maxConsumerCount(), mMaxConsumers));
		}

		@Override
		public boolean mayStartProducer() {
			assert mMaxProducers > 0 : "Must be configured to start a single producer thread";
			final int aLocal = mProducersRunning.get();
			// The first producer of a local context is always allowed, even when the delegate is
			// at its limit, so every local context can make progress. Further producers need room
			// both here and in the delegate.
			if (aLocal == 0) {
				return true;
			}
			else {
				return (aLocal < mMaxProducers) && mGlobal.mayStartProducer();
			}
		}

		/**
		 * Return {@code true} if the producer and/or consumer count will allow the producer to start, but the global context has not
		 * numbers available (i.e., no producer can be started)
		 *
		 * @return {@code true} if the producer limits have been exceeded
		 */
		public boolean wouldExceedProducerLimits() {
			// True exactly when mayStartProducer would admit the first producer only through that
			// exemption, because the delegate is already full.
			return mProducersRunning.get() == 0 &&
			       !mGlobal.mayStartProducer();
		}

		@Override
		public boolean mayStartConsumer() {
			final int aLocal = mConsumersRunning.get();

			// With resizing, the consumer cap follows the running producers, at least one. For
			// example, 3 producers allow up to 3 consumers, and 0 producers still allow 1.
			final int aMaxConsumers = mResizeConsumers
			                          ? Math.max(1, mProducersRunning.get())
			                          : maxConsumerCount();

			assert aMaxConsumers >= 1 : "Must have at least one consumer";

			// The first consumer skips the delegate check, so work started in this context always
			// has a consumer.
			return (aLocal < aMaxConsumers) && ((aLocal == 0) || mGlobal.mayStartConsumer());
		}

		@Override
		public boolean mustStopConsumer() {
			final int aLocal = mConsumersRunning.get();
			final int aMaxConsumers = mResizeConsumers
			                          ? Math.max(1, mProducersRunning.get())
			                          : maxConsumerCount();

			assert aMaxConsumers >= 1 : "Must have at least one consumer";

			// Pressure from the delegate stops a consumer only when more than one runs locally, so
			// the last local consumer is never stopped for that reason.
			boolean aMustStop = (aLocal > aMaxConsumers) || ((aLocal > 1) && mGlobal.mustStopConsumer());

			// A caller told to stop has already been removed from the local count by the
			// compare-and-set. It then calls stoppedConsumer, which lowers only the delegate's
			// count.
			if (aMustStop) {
				// only the caller that wins the decrement has to stop
				return mConsumersRunning.compareAndSet(aLocal, aLocal-1);
			}
			return false;
		}

		public void willStopAllConsumers() {
			// Clears the local count at once. Each consumer that then stops still calls
			// stoppedConsumer to release its slot in the delegate.
			mConsumersRunning.set(0);
		}

		@Override
		public int startedProducer() {
			// Every start and stop is counted both here and in the delegate, so the delegate's
			// limits cover the threads of all local contexts.
			mGlobal.startedProducer();
			return mProducersRunning.incrementAndGet();
		}

		@Override
		public int startedConsumer() {
			mGlobal.startedConsumer();
			return mConsumersRunning.incrementAndGet();
		}

		@Override
		public int stoppedProducer() {
			mGlobal.stoppedProducer();
			return mProducersRunning.decrementAndGet();
		}

		@Override
		public void stoppedConsumer() {
			// The local count was already lowered by mustStopConsumer or willStopAllConsumers, so
			// only the delegate's count is decremented here.
			assert mConsumersRunning.get() < mGlobal.getRunningConsumers() : "Should always be smaller than the global tracker";
			mGlobal.stoppedConsumer();
		}
	}

}
