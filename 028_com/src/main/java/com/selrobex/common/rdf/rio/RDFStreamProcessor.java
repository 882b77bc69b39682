package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.BoundedBuffer;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.ForwardingExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandlerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for reading data from one or more {@link RDFStream streams} concurrently.
 * </p>
 * Calling the {@link #add(RDFStream)} method parses small resources synchronously when a statement handler is set;
 * other resources are queued up and read in separate threads.
 * </p>
 * If RDF data is to be processed, then a {@link RDFStatementHandler.Factory statementHandler} instance must be set.
 */
public final class RDFStreamProcessor {

	/** The shared executor */
	private static final ExecutorService EXECUTOR =
			MoreExecutors.getExitingExecutorService(
					(ThreadPoolExecutor) Executors.newCachedThreadPool(
							new ThreadFactoryBuilder().setNameFormat(RDFStreamProcessor.class.getSimpleName() + "-%d").build()));
	private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamProcessor.class);
	/** The provided executor */
	private ExecutorService mExecutor;
	/** The load manager */
	private ConcurrentLoadManager mLoadManager;
	/** The statement handler provider */
	private RDFStatementHandler.Factory mConsumerFactory;
	/** The maximum amount of parsers */
	private int maxParserCount;
	/** The progress monitor output stream */
	private OutputStream mProgressOut;
	/** The namespace handler */
	private RDFNamespaceHandler mNamespaceHandler = (prefix, uri) -> {};
	/** The producers being used to parse */
	private final Set<Future<?>> mProducers = Sets.newCopyOnWriteArraySet();
	/** The cancellation point */
	private final CancellationPoint mCancellationPoint;

	/**
	 * Creates a new processor without a cancellation point.
	 */
	public static RDFStreamProcessor create() {
		return new RDFStreamProcessor(null);
	}

	/**
	 * Returns an iteration over the statements in the provided streams.
	 *
	 * @param theStreams the streams from which parsing will be done to produce the iteration result
	 * @return the iteration result over the statements in the provided streams
	 */
	public static StatementIterator iteration(final List<RDFStream> theStreams) {
		// this override allows us not to shutdown shared EXECUTOR service
		RDFStreamProcessor aProcessor = create()
				.executor(new ForwardingExecutorService() {
					@Override
					protected ExecutorService delegate() {
						return EXECUTOR;
					}

					@Override
					public List<Runnable> shutdownNow() {
						// Only shutdownNow is overridden, since that is the call StmtIter.close
						// makes; shutdown still reaches the shared pool.
						return Collections.emptyList();
					}
				})
				.handler(new NamespaceCollector())
				.add(theStreams);
		// add(Iterable) creates the manager even for an empty list, so mLoadManager is set here.
		return aProcessor.mLoadManager.iteration();
	}

	/** Trace of the thread that created this loader */
	private final Exception mCreatedTrace = LOGGER.isDebugEnabled() ? new Exception() : null;

	/**
	 * The parse will be done synchronously if any resource is less than this
	 */
	static final long SYNC_UPDATE_LIMIT = 64 * 1024;

	/**
	 * A null cancellation point is allowed; the manager substitutes a DummyCancellationPoint.
	 */
	private RDFStreamProcessor(CancellationPoint theCancellationPoint) {
		int availableProcessors = Runtime.getRuntime().availableProcessors();

		// Half the processors, at least one: 1 or 2 processors give 1 parser, and 8 give 4. The
		// consumer limit is derived from this same count.
		maxParserCount = Math.max(1, availableProcessors / 2);
		mCancellationPoint = theCancellationPoint;
	}

	public static RDFStreamProcessor create(CancellationPoint theCancellationPoint) {
		return new RDFStreamProcessor(theCancellationPoint);
	}

	/**
	 * Gets the load manager.
	 *
	 * @return The load manager.
	 */
	private ConcurrentLoadManager getLoadManager() {
		if (mLoadManager == null) {
			// The manager reads the executor, the statement handler factory and the progress
			// stream when it is built here. They must be set before the first add or getException
			// call.
			mLoadManager = new ConcurrentLoadManagerImpl(mCancellationPoint);
		}

		return mLoadManager;
	}

	/**
	 * Sets the consumer handler provider.
	 *
	 * @param theHandler the statement handler provider
	 * @return the resulting loader
	 */
	public RDFStreamProcessor handler(final RDFStatementHandler.Factory theHandler) {
		mConsumerFactory = theHandler;

		return this;
	}

	public RDFStreamProcessor handler(RDFNamespaceHandler theNamespaceHandler) {
		mNamespaceHandler = theNamespaceHandler;

		return this;
	}

	/**
	 * Set the executor to use for executing parsing and consuming tasks
	 *
	 * @param theExecutor the executor to use
	 * @return this processor
	 */
	public RDFStreamProcessor executor(final ExecutorService theExecutor) {
		mExecutor = theExecutor;

		return this;
	}

	/**
	 * Sets the output stream for progress information.
	 *
	 * @param theStream the progress output stream
	 * @return the resulting loader
	 */
	public RDFStreamProcessor monitorOutput(final OutputStream theStream) {
		mProgressOut = theStream;

		return this;
	}

	/**
	 * Add another reader to this loader
	 *
	 * @param theStream the resource
	 * @return this processor
	 */
	public RDFStreamProcessor add(final RDFStream theStream) {
		getLoadManager().add(theStream);

		return this;
	}

	/**
	 * Add multiple streams
	 *
	 * @param theStreams the streams to add
	 * @return the reader
	 */
	public RDFStreamProcessor add(final Iterable<RDFStream> theStreams) {
		ConcurrentLoadManager aLoadManager = getLoadManager();

		for (RDFStream aStream: theStreams) {
			aLoadManager.add(aStream);
		}

		return this;
	}

	/**
	 * Return any exception that occurred during processing of a particular resource
	 *
	 * @param theStream the resource
	 * @return the exception or null
	 */
	public Throwable getException(RDFStream theStream) {
		return getLoadManager().getException(theStream);
	}

	/**
	 * Process all of the resources. Exceptions during processing can be queried using {@link #getException(RDFStream)}.
	 *
	 * @throws InvalidRDF    If there was an exception during processing and the exception is an InvalidRDF
	 * @throws IOException If there was an exception during processing and the exception is an IOException
	 */
	public void process() throws InvalidRDF, IOException {

		Map<RDFStream, Exception> aExceptions = processSilently();

		if (!aExceptions.isEmpty()) {
			// Takes the first exception in map iteration order; with several failing streams,
			// which one is thrown is not fixed.
			Throwable e = aExceptions.values().iterator().next();

			// An RDFHandlerException with a cause is unwrapped so that an IOException or
			// InvalidRDF raised inside a handler keeps its type.
			if (e instanceof RDFHandlerException && e.getCause() != null) {
				e = e.getCause();
			}

			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e, InvalidRDF.class);
			// Any other exception is reported as InvalidRDF with unknown line and column (-1).
			throw new InvalidRDF(e.getMessage(), -1, -1);
		}
	}

	/**
	 * Processes all of the resources and returns.
	 *
	 * @return the map containing the exceptions, which occurred during processing; mapping the RDF resource to the exception thrown for this resource
	 * @throws IllegalStateException if no RDF handler provider is set, e.g the method has been called without setting the handler first
	 */
	public Map<RDFStream, Exception> processSilently() {
		Preconditions.checkState(mConsumerFactory != null, "No handler provided");

		return getLoadManager().processAndWait();
	}

	public void pause() {
		if (mLoadManager != null) {
			mLoadManager.pause();
		}
	}

	public void resume() {
		if (mLoadManager != null) {
			mLoadManager.resume();
		}
	}

	public void cancel(String theCause) {
		if (mLoadManager != null) {
			mLoadManager.cancel(theCause);
		}
	}

	/**
	 * Manages the list of ready resources and supports multiple concurrent producers/consumers
	 */
	private interface ConcurrentLoadManager {
		/**
		 * Queue up a list to be processed
		 *
		 * @throws InterruptedException
		 */
		void putList(StatementList theList) throws InterruptedException;

		/**
		 * Add a new reader for processing.
		 *
		 * @param theReader the resource to add
		 */
		void add(RDFStream theReader);

		/**
		 * Get the next list of statements to process
		 *
		 * @return a list
		 * @throws InterruptedException
		 */
		StatementList takeList() throws InterruptedException;

		/**
		 * Return a statement list to be used for processing again later
		 *
		 * @param theList the statement list
		 * @throws InterruptedException
		 */
		void returnList(StatementList theList) throws InterruptedException;

		/**
		 * Get a new (unused) list for the specified reader
		 *
		 * @param theReader the reader
		 *
		 * @return a new list
		 * @throws InterruptedException
		 */
		StatementList newList(RDFStream theReader) throws InterruptedException;

		/**
		 * Returns the next RDF resource to process or null if there are none left
		 *
		 * @return the next resource to process
		 */
		RDFStream nextStream();

		/**
		 * Set an exception to encounter during processing.
		 *
		 * @param theReader    the resource which encountered the exception
		 * @param theException the exception
		 */
		void setException(RDFStream theReader, Exception theException);

		/**
		 * Returns true if an exception occurred during load
		 *
		 * @return true if an exception occurred
		 */
		boolean isException(RDFStream theReader);

		/**
		 * Gets the exception associated with a resource (null if not an exception).
		 *
		 * @param theSource the resource
		 * @return the exception (or null)
		 */
		Throwable getException(RDFStream theSource);

		/**
		 * Handle a new namespace
		 *
		 * @param prefix the prefix
		 * @param uri the uri
		 */
		void handleNamespace(String prefix, String uri);

		/**
		 * Start processing and wait for everything to complete
		 *
		 * @return the list of exceptions, which occurred during processing for RDF sources; maping resource to exception
		 */
		Map<RDFStream, Exception> processAndWait();

		/**
		 * Return the result of the iteration
		 *
		 * @return the result of the iteration
		 */
		StatementIterator iteration();

		/**
		 * Increment the progress for the resource
		 *
		 * @param theProgress the progress to increment
		 */
		void incrementProgress(long theProgress);

		/**
		 * Pause reading of sources.
		 */
		void pause();

		/**
		 * Resume reading.
		 */
		void resume();

		/**
		 * Cancel reading of sources.
		 *
		 * @param theCause the exception that caused the cancel.
		 */
		void cancel(String theCause);
	}

	/**
	 * A concurrent load manager which:</p>
	 * - Manages a queue of ready to load streams which producers read <br/>
	 * - Manages a queue of statement lists to be processed by consumers
	 * <p/>
	 * It handles aggregating statistics for monitoring across concurrent loads.
	 */
	private class ConcurrentLoadManagerImpl implements ConcurrentLoadManager {

		/**
		 * Work queue capacity: with 10000-statement lists, at most 160000 statements are queued.
		 */
		private static final int MAX_QUEUE_CAPACITY = 16;
		/**
		 * The streams waiting to be parsed, largest first.
		 */
		private final BlockingQueue<RDFStream> mStreams;
		/**
		 * The next lists to be consumed.
		 */
		private final BoundedBuffer<StatementList> mWorkQueue = new BoundedBuffer<>(MAX_QUEUE_CAPACITY);
		/**
		 * Idle lists kept for reuse.
		 */
		private final BlockingQueue<StatementList> mIdleQueue;
		/**
		 * The map that tracks the exception which occurred for each reader.
		 */
		private final ConcurrentMap<RDFStream, Exception> mExceptions = new ConcurrentHashMap<>();
		private final AtomicInteger mProducersRunning = new AtomicInteger(0);
		private final AtomicInteger mConsumersRunning = new AtomicInteger(0);
		private final List<Future<?>> mConsumerFutures = Lists.newArrayList();
		/**
		 * Whether no more readers will be added and the threads should complete after.
		 */
		private volatile boolean mClosed = false;
		/**
		 * Set to true when a synchronous update is happening
		 */
		private volatile boolean mSyncAdd = false;
		/**
		 * The latch used for waiting for the complete namespace list
		 */
		private final CountDownLatch mNamespaceLatch;
		/**
		 * The monitor for progress tracking
		 */
		private final ProgressMonitor mMonitor;
		/**
		 * The report interval counter
		 */
		private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(1000000);
		/**
		 * The group executing the consumers.
		 */
		private final ExecutionGroup mConsumerGroup;
		/**
		 * The cancellation point used to signal a cancel and to check for canceled-ness.
		 */
		private final CancellationPoint mCancellationPoint;

		private final Runnable mProducerFinishedTask = new Runnable() {
			@Override
			public void run() {
				int aProducersRunning;

				// Serialized with add, so a stream queued after this producer found the queue
				// empty is taken up by a new producer that keeps this one's slot.
				synchronized (ConcurrentLoadManagerImpl.this) {
					if (!mStreams.isEmpty() && !mCancellationPoint.isCancelled()) {
						mProducers.add(mExecutor.submit(new ProducerThread(ConcurrentLoadManagerImpl.this, this, mCancellationPoint::isCancelled)));
						return;
					}

					aProducersRunning = mProducersRunning.decrementAndGet();
				}

				LOGGER.debug("Producer finished, remaining {}", aProducersRunning);

				if (mNamespaceLatch != null) {
					mNamespaceLatch.countDown();
				}

				assert aProducersRunning >= 0;

				// Only the last producer to finish after close posts the final sentinel. Otherwise
				// consumers are trimmed until no more than max(1, running producers) remain.
				// Example: with 4 producers and 4 consumers, one producer ending queues one
				// STOP_ONE_CONSUMER and leaves 3 consumers.
				if (aProducersRunning == 0 && mClosed) {
					mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);

					// Drop the pooled idle lists
					mIdleQueue.clear();
				}
				else if (mConsumerFactory != null) {
					int aMaxConsumerCount = maxConsumerCount();
					int aConsumerCount = mConsumersRunning.get();

					// Compare-and-set against a fresh read keeps two finishing producers from
					// retiring the same consumer. The count is reread after every attempt, whether
					// it succeeded or not.
					while (aConsumerCount > aMaxConsumerCount) {
						if (mConsumersRunning.compareAndSet(aConsumerCount, aConsumerCount - 1)) {
							LOGGER.debug("Finishing a consumer, remaining {}", aConsumerCount - 1);

							mWorkQueue.putUninterruptibly(STOP_ONE_CONSUMER);
						}

						aConsumerCount = mConsumersRunning.get();
					}
				}
			}
		};

		private ConcurrentLoadManagerImpl(CancellationPoint theCancellationPoint) {
			mCancellationPoint = theCancellationPoint != null
			                     ? theCancellationPoint
			                     : new DummyCancellationPoint();

			LOGGER.debug("Loader initialized with {} max parsers and {} max handlers", maxParserCount, maxConsumerCount(maxParserCount));
			// The largest streams are polled first, because the comparator puts s2 before s1. The
			// 16 is only the initial capacity; the queue itself is unbounded.
			mStreams = new PriorityBlockingQueue<>(MAX_QUEUE_CAPACITY, (s1, s2) -> Longs.compare(s2.length(), s1.length()));

			// Sized as the work queue capacity plus one list per parser and one per consumer.
			// returnList blocks in put when this queue is full.
			mIdleQueue = new ArrayBlockingQueue<>(MAX_QUEUE_CAPACITY + maxParserCount + maxConsumerCount(maxParserCount));
			// The latch exists only when no statement handler factory is set, as with iteration().
			// Its single count is released by the first queued list, the first producer to finish,
			// a recorded error or the iterator closing, so namespaces() does not wait for the
			// whole parse.
			mNamespaceLatch = mConsumerFactory == null ? new CountDownLatch(1) : null;
			mConsumerGroup = ExecutionGroup.concurrent(mExecutor);
			mMonitor = mProgressOut == null
			           ? ProgressMonitor.silent()
			           : ProgressMonitor.builder("Parsing triples")
			                            .maxProgress(0)
			                            .output(mProgressOut)
			                            .reportIntervalPercent(1)
			                            .messageFormatter(new ProgressMonitor.DefaultProgressFormatter() {
				                            private final String mFormat = " (%s triples - %1.1fK triples/sec)";

				                            @Override
				                            public String format(String theName, int theProgressPercentage, long theElapsedTime) {
					                            long aTripleCount = mReportInterval.getCount();
					                            long aTime = mReportInterval.getElapsedTime();
					                            float aSpeed = aTime == 0
					                                           ? 0
					                                           : aTripleCount / (float) aTime;

					                            return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(mFormat, Numbers.readable(aTripleCount), aSpeed);
				                            }
			                            })
			                            .build();
		}

		private int maxProducerCount() {
			return maxParserCount;
		}

		private int maxConsumerCount(int theParserCount) {
			return Math.max(1, theParserCount);
		}

		private int maxConsumerCount() {
			return maxConsumerCount(mProducersRunning.get());
		}

		/**
		 * Adds the supposed RDF resource to the manager
		 *
		 * @param theStream the resource to add
		 */
		@Override
		public synchronized void add(RDFStream theStream) {

			// No stream may be added after processAndWait or iteration has closed the manager.
			Preconditions.checkState(!mClosed, "Already closed");

			// Streams under 64 KiB are parsed on the calling thread, while it holds this monitor,
			// straight into a new handler. Without a handler factory every stream is queued for
			// producer threads.
			if (theStream.length() < SYNC_UPDATE_LIMIT && mConsumerFactory != null) {
				RDFStatementHandler aStmtHandler = mConsumerFactory.create();
				DirectProducer aProducer = new DirectProducer(this, theStream, aStmtHandler);

				// Lets processAndWait, which does not take this monitor, refuse to run during a
				// synchronous parse.
				mSyncAdd = true;
				try {
					theStream.parse(aProducer);
				} catch (Exception e) {
					setException(theStream, e);
				} finally {
					mSyncAdd = false;
					try {
						// The stream is closed whatever the parse outcome; an IOException from
						// close is logged, not thrown.
						Closeables.close(theStream, true);
					} catch (IOException e) {
						LOGGER.error("IOException", e);
					}
				}
			}
			else {
				mStreams.add(theStream);
				// The progress maximum grows by each queued stream's length; synchronously parsed
				// streams are not counted.
				mMonitor.incrementMaxProgress(theStream.length());

				// A producer is started only while below the parser limit, and consumers are then
				// raised to max(1, running producers). Example: with 8 processors each large
				// stream added starts one more producer and its consumer, up to 4 of each.
				if (mProducersRunning.get() < maxProducerCount()) {
					startProducer();

					if (mConsumerFactory != null) {
						while (mConsumersRunning.get() < maxConsumerCount()) {
							startConsumer();
						}
					}
				}
			}
		}

		@Override
		public StatementList takeList() throws InterruptedException {
			return mWorkQueue.take();
		}

		@Override
		public void putList(StatementList theList) throws InterruptedException {
			assert theList != null;
			// Only STOP_ALL_CONSUMERS may arrive here empty. STOP_ONE_CONSUMER goes into the work
			// queue directly.
			assert theList == STOP_ALL_CONSUMERS || theList.mSize > 0;

			// don't count stop signals against the next report...
			if (theList != STOP_ALL_CONSUMERS && mReportInterval.increment(theList.mSize)) {
				LOGGER.trace(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)", mWorkQueue.size(), mIdleQueue.size(), mProducersRunning.get(), mConsumersRunning.get()));
				mMonitor.print();
			}

			mWorkQueue.put(theList);

			// A queued list releases any thread waiting in namespaces(); later counts have no
			// effect.
			if (mNamespaceLatch != null) {
				mNamespaceLatch.countDown();
			}
		}

		@Override
		public void returnList(StatementList theList) throws InterruptedException {
			mIdleQueue.put(theList);
		}

		@Override
		public StatementList newList(RDFStream theStream) throws InterruptedException {
			// Does not block: a new list is allocated when none is idle, and reset clears the
			// size, the memory count and the owning stream.
			StatementList aList = mIdleQueue.poll();

			if (aList == null) {
				aList = new StatementList();
			}

			aList.reset(theStream);

			return aList;
		}

		@Override
		public void handleNamespace(String prefix, String uri) {
			mNamespaceHandler.handleNamespace(prefix, uri);
		}

		@Override
		public RDFStream nextStream() {
			return mStreams.poll();
		}

		@Override
		public void setException(RDFStream theStream, Exception theException) {
			String aMsg = RDFStreams.formatParseException(theStream, theException);

			// if we're cancelling, ignore errors during parse
			if (mCancellationPoint.isCancelled()) {
				return;
			}

			Throwable aCause = Throwables.getRootCause(theException);

			if (aCause instanceof FileNotFoundException ||
					aCause instanceof InvalidRDF) {
				LOGGER.warn("Error during loading " + aMsg);
			}
			else {
				LOGGER.warn("Error during loading " + aMsg, theException);
			}

			if (mCreatedTrace != null) {
				LOGGER.warn("Parse process creator: ", mCreatedTrace);
			}

			if (mNamespaceLatch != null) {
				mNamespaceLatch.countDown();
			}

			// The stream is null when nextStream itself threw; nothing is recorded in that case.
			if (theStream != null) {
				mExceptions.put(theStream, theException);
			}

			// if we hit out of memory, bail out
			if (aCause instanceof OutOfMemoryError) {
				cancel(aCause.toString());
			}
		}

		private void setException(Exception theException) {
			setException(RDFStreams.EMPTY, theException);
		}

		@Override
		public boolean isException(RDFStream theReader) {
			// An error recorded under RDFStreams.EMPTY, such as a cancel cause or a consumer
			// failure with no list, counts as an error for every stream.
			return mExceptions.containsKey(theReader) || mExceptions.containsKey(RDFStreams.EMPTY);
		}

		@Override
		public Throwable getException(RDFStream theReader) {
			return mExceptions.get(theReader);
		}

		@Override
		public void pause() {
			mWorkQueue.pause();
		}

		@Override
		public void resume() {
			mWorkQueue.resume();
		}

		@Override
		public void incrementProgress(long theProgress) {
			mMonitor.increment(theProgress);
		}

		/**
		 * Start a new producer task
		 */
		private void startProducer() {
			mProducersRunning.incrementAndGet();

			ProducerThread aProducer = new ProducerThread(this, mProducerFinishedTask, mCancellationPoint::isCancelled);

			LOGGER.debug("Starting producer " + mProducersRunning.get());
			// The future is kept so that cancel can wait for this producer to stop.
			mProducers.add(mExecutor.submit(aProducer));
		}

		/**
		 * Start a new consumer task
		 */
		private void startConsumer() {
			mConsumersRunning.incrementAndGet();

			LOGGER.debug("Starting consumer " + mConsumersRunning.get());

			Consumer aConsumer = new Consumer(this, mConsumerFactory.create());
			mConsumerFutures.add(aConsumer.getFuture());
			mConsumerGroup.add(aConsumer);
		}

		/**
		 * Logs the queue sizes and the number of running producers and consumers.
		 */
		private void logStats() {
			LOGGER.debug(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)", mWorkQueue.size(), mIdleQueue.size(), mProducersRunning.get(), mConsumersRunning.get()));
		}

		/**
		 * Close the manager signifying that no new resources will be added to the manager.
		 */
		private void close() {
			// When no producer is running, mProducerFinishedTask will not run again, so the final
			// sentinel must be posted here.
			mClosed = true;

			if (mProducersRunning.get() == 0) {
				mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);
			}
		}

		@Override
		public Map<RDFStream, Exception> processAndWait() {
			try {
				// Fails fast if an add on another thread is still parsing synchronously.
				Preconditions.checkState(!mSyncAdd, "An update is already in progress");

				this.close();

				mConsumerGroup.executeAndWait();

				logStats();

				mMonitor.stop();
			} catch (Exception e) {
				setException(e);
			}

			// The live map is returned, not a copy.
			return mExceptions;
		}

		void cancelQuietly() {
			cancel("Execution has been cancelled");
		}

		@Override
		public void cancel(String theCause) {
			LOGGER.debug("Canceling the concurrent RDF load manager, waiting for all producers and consumers to stop");

			// Cancellation is marked before draining so that producers checking the flag stop
			// instead of queuing more lists.
			mCancellationPoint.cancel(theCause);

			// release all threads waiting in put
			mWorkQueue.clear();
			mIdleQueue.clear();

			// disallow puts in case a producer is waiting on a put
			mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);

			// A null cause still cancels but records no exception, so processSilently may then
			// return an empty map.
			if (theCause != null) {
				mExceptions.put(RDFStreams.EMPTY, new ProcessingCancelledException(theCause));
			}

			// Waits for every producer and then every consumer, and keeps waiting through
			// interrupts. Failures while waiting are only logged at debug level.
			waitSilently(mProducers, "producers");

			waitSilently(mConsumerFutures, "consumers");
		}

		private void waitSilently(Iterable<Future<?>> theFutures, String theTask) {
			theFutures.forEach(f -> {
				try {
					Uninterruptibles.getUninterruptibly(f);
				}
				catch (ProcessingCancelledException e) {
					// ignore
				}
				catch (Exception t) {
					LOGGER.debug("Error while waiting for RDF " + theTask + " to stop on cancel", t);
				}
			});
		}

		@Override
		public StatementIterator iteration() {
			// Closing first makes the iterator end when the last producer finishes. With no
			// streams queued, the sentinel is posted at once and the iterator is empty.
			close();
			return new StmtIter();
		}

		private final class StmtIter extends AbstractIterator<Statement> implements StatementIterator {

			private StatementList mList;
			private Iterator<Statement> mIter = ImmutableSet.<Statement>of().iterator();
			private boolean mClosed = false;

			private StmtIter() {
				Disposables.markCreated(this);
			}
			@Override
			public void close() {
				Disposables.markReleased(this);

				// Runs only once. shutdownNow on the executor set by iteration() does nothing, so
				// the shared pool keeps running.
				if (!mClosed) {
					cancelQuietly();

					mClosed = true;
					// Non-null here because an iterating manager has no statement handler factory.
					// Counting down frees any thread blocked in namespaces().
					mNamespaceLatch.countDown();
					mExecutor.shutdownNow();
				}
			}

			private void checkException() throws Exception {
				if (mClosed) {
					throw new IllegalStateException("Closed iteration");
				}
				if (!mExceptions.isEmpty()) {
					throw Iterables.get(mExceptions.values(), 0);
				}
			}

			@Override
			public Statement computeNext() {
				try {
					// The used-up list goes back to the idle pool before the next one is taken, so
					// the iterator holds at most one list.
					if (!mIter.hasNext()) {
						if (mList != null) {
							returnList(mList);
						}

						mList = mWorkQueue.take();
						// End of data, unless an error was recorded, in which case it is thrown
						// instead.
						if (mList == STOP_ALL_CONSUMERS) {
							checkException();
							return endOfData();
						}
						mIter = ArrayUtil.iterator(mList.statements(), 0, mList.size());
					}

					// Checked before each statement, so an error in any stream surfaces on the
					// next call rather than at the end.
					checkException();

					Statement aStmt = mIter.next();
					// Statements from a stream with a context are rebuilt with that context as
					// their graph.
					if (mList.getContext() != null) {
						aStmt = Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mList.getContext());
					}

					return aStmt;
				}
				catch (Exception e) {
					Throwables.propagateIfInstanceOf(e, RuntimeException.class);
					throw new RuntimeException(e);
				}
			}

			@Override
			public Namespaces namespaces() {
				try {
					mNamespaceLatch.await();
					// The cast holds only because iteration() installs a NamespaceCollector as the
					// namespace handler.
					return new ImmutableNamespaces(((NamespaceCollector) mNamespaceHandler).namespaces());
				} catch (InterruptedException e) {
					throw new RuntimeException();
				}
			}
		}
	}

	private abstract static class Worker implements Callable<Void> {
		protected final ConcurrentLoadManager mManager;
		private final Runnable mFinalTask;

		public Worker(ConcurrentLoadManager theManager, Runnable theFinalTask) {
			mManager = theManager;
			mFinalTask = theFinalTask;
		}

		@Override
		public Void call() {
			try {
				work();
			} finally {
				// Runs even when work throws, so a finishing producer is always counted out.
				if (mFinalTask != null) {
					mFinalTask.run();
				}
			}

			return null;
		}

		protected abstract void work();
	}

	/**
	 * Producer task responsible for getting resources, parsing them, and adding them to the current list.
	 */
	private static class ProducerThread extends Worker {

		private final BooleanSupplier mCancel;

		private ProducerThread(ConcurrentLoadManager theManager, Runnable theFinalTask, BooleanSupplier theCancel) {
			super(theManager, theFinalTask);
			mCancel = theCancel;
		}

		@Override
		protected void work() {
			while (true) {

				// Declared outside the try so the finally block can close it; Closeables.close
				// accepts null.
				RDFStream aStream = null;
				try {
					aStream = mManager.nextStream();
					if (aStream == null) {
						return;
					}
					if (mCancel.getAsBoolean()) {
						continue;
					}

					LOGGER.debug("Start parsing {}", aStream.getName());

					Producer aProducer = new Producer(mManager, aStream, mCancel);
					aStream.parse(aProducer);
					LOGGER.debug("Finished parsing {}", aStream.getName());
				}
				catch (ProcessingCancelledException pce) {
					// stop producing once cancelled
					return;
				}
				catch (Exception e) {
					// The error is recorded and the loop moves on to the next stream.
					mManager.setException(aStream, e);
				}
				catch (Throwable e) {
					mManager.setException(aStream, new RuntimeException(e));
				} finally {
					try {
						Closeables.close(aStream, true);
					} catch (IOException e) {
						LOGGER.error("IOException", e);
					}
				}
			}

		}
	}

	/**
	 * The producer which parses a particular resource and fills up lists with its statements
	 */
	private static class Producer extends AbstractRDFHandler {
		/**
		 * The manager to which the resources should be consumed
		 */
		private final ConcurrentLoadManager mManager;
		/**
		 * The stream being parsed.
		 */
		private final RDFStream mStream;
		/**
		 * The list of statements for the current reader.
		 */
		private StatementList mCurrentList;
		/**
		 * Number of bytes read.
		 */
		private long mBytesRead = 0;
		/**
		 * The cancellation check.
		 */
		private final BooleanSupplier mCancel;

		/**
		 * Create a new producer to read from the provided reader.</p>
		 * This will ask the manager for new lists as they are needed and then fill those lists with the
		 * statements from the provided reader.
		 *
		 * @param theManager the manager to use for getting new lists and queueing up filled ones
		 * @param theStream  the reader to use for filling up the lists with statements
		 * @param theCancel  the cancellation flag.
		 */
		public Producer(ConcurrentLoadManager theManager, RDFStream theStream, BooleanSupplier theCancel) {
			mManager = theManager;
			mStream = theStream;
			mCancel = theCancel;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void start() throws RDFHandlerException {
			try {
				mCurrentList = mManager.newList(mStream);
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handle(@Nonnull Statement theStatement) throws RDFHandlerException {
			try {
				// When the list fills, a recorded error or a cancel is checked before the list is
				// handed off. A failed stream therefore stops at its next full list, not at the
				// next statement.
				if (mCurrentList.add(theStatement)) {
					if (mManager.isException(mStream)) {
						Throwable e = mManager.getException(mStream);

						Throwables.propagateIfInstanceOf(e, RDFHandlerException.class);

						throw new RDFHandlerException(e);
					}
					// ProducerThread catches this and returns without recording an error.
					if (mCancel.getAsBoolean()) { throw new ProcessingCancelledException(null); }

					mManager.putList(mCurrentList);
					mCurrentList = mManager.newList(mStream);

					reportBytesRead();
				}
			} catch (InterruptedException e) {
				// An interrupt while blocked on a queue is turned into a cancellation, which
				// ProducerThread treats as a quiet stop.
				throw new ProcessingCancelledException(e.getMessage());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void end() throws RDFHandlerException {
			try {
				// An empty final list is not queued, since putList asserts a non-empty list; it is
				// not returned to the pool either.
				if (mCurrentList.mSize > 0) {
					mManager.putList(mCurrentList);
				}

				reportBytesRead();
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		/**
		 * Progress is reported as bytes read since the previous report. Example: readings of 70000
		 * and then 150000 add 70000 and then 80000.
		 */
		private void reportBytesRead() {
			long aBytesRead = mStream.bytesRead();
			mManager.incrementProgress(aBytesRead - mBytesRead);

			mBytesRead = aBytesRead;
		}

	}

	private static class DirectProducer extends AbstractRDFHandler {
		/**
		 * The manager to which the resources should be consumed
		 */
		private final ConcurrentLoadManager mManager;
		/**
		 * The handler for the updates
		 */
		private final RDFStatementHandler mHandler;
		/**
		 * The list of statements for the current reader.
		 */
		private StatementList mCurrentList;
		/**
		 * The stream being parsed.
		 */
		private final RDFStream mStream;

		/**
		 * Create a new producer to read from the provided reader.</p>
		 * This will ask the manager for new lists as they are needed and then fill those lists with the
		 * statements from the provided reader.
		 *
		 * @param theManager the manager to use for getting new lists and queueing up filled ones
		 * @param theStream the stream being parsed
		 * @param theHandler   the handler receiving the filled lists
		 */
		public DirectProducer(ConcurrentLoadManager theManager, RDFStream theStream, RDFStatementHandler theHandler) {
			mManager = theManager;
			mStream = theStream;
			mHandler = theHandler;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void start() throws RDFHandlerException {
			try {
				mCurrentList = mManager.newList(mStream);
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handle(@Nonnull Statement theStatement) throws RDFHandlerException {
			try {
				if (mCurrentList.add(theStatement)) {
					// The full list goes straight to the handler on the calling thread and a fresh
					// one is taken; nothing enters the work queue.
					mHandler.handleStatements(mCurrentList);
					mCurrentList = mManager.newList(mStream);
				}
			} catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void end() throws RDFHandlerException {
			try {
				if (mCurrentList.mSize > 0) {
					mHandler.handleStatements(mCurrentList);
				}
				mHandler.finish();
				// The last list returns to the idle pool only after the handler has finished.
				mManager.returnList(mCurrentList);
			} catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}
	}

	/**
	 * The statement list consumer, which is reading the data from the updated statement list.
	 */
	private static class Consumer extends Worker {
		/** The handler for the updates */
		private final RDFStatementHandler mHandler;
		private final CompletableFuture<Object> mFuture = new CompletableFuture<>();

		/**
		 * Create a new consumer that maintains a handler and requests statement lists from a manager for processing
		 *
		 * @param theManager  the manager to use to request new statement lists
		 * @param theHandler the handler to use for processing individual statement lists
		 */
		private Consumer(ConcurrentLoadManager theManager, RDFStatementHandler theHandler) {
			super(theManager, null);

			mHandler = theHandler;
		}

		/**
		 * Returns a future completed once this consumer has stopped.
		 */
		Future<?> getFuture() {
			return mFuture;
		}

		@Override
		protected void work() {
			boolean done = false;
			while (!done) {
				StatementList aList = null;

				try {
					aList = mManager.takeList();

					if (aList == STOP_ONE_CONSUMER || aList == STOP_ALL_CONSUMERS) {
						done = true;
						try {
							mHandler.finish();
						}
						finally {
							if (aList == STOP_ALL_CONSUMERS) {
								// A single STOP_ALL_CONSUMERS sentinel reaches every consumer because
								// each one that takes it puts it back before exiting, so the last one
								// leaves it in the queue.
								mManager.putList(STOP_ALL_CONSUMERS);
							}
						}
					}
					else {
						mHandler.handleStatements(aList);

						mManager.returnList(aList);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops this consumer without calling finish
					// on its handler.
					Thread.currentThread().interrupt();
					done = true;
					continue;
				} catch (Exception e) {
					// A handler error is recorded against the list's stream, and the consumer goes
					// on to the next list. The failed list is not returned to the pool.
					setManagerException(aList, e);
				} catch (Throwable e) {
					setManagerException(aList, new RuntimeException(e));
				}
			}

			// Completed only after the loop exits; cancel waits on this future.
			mFuture.complete(new Object());
		}

		private void setManagerException(StatementList theList, Exception e) {
			if (theList != null && theList.mStream != null) {
				mManager.setException(theList.mStream, e);
			}
			else {
				mManager.setException(RDFStreams.EMPTY, e);
			}
		}
	}

	/**
	 * The list, which contains the statement to process by the consumers.
	 */
	private static class StatementList implements RDFStatementList {
		/**
		 * The list capacity.
		 */
		private static final int LIST_COUNT_CAPACITY = 10000;
		/**
		 * Max memory capacity for the list.
		 */
		private static final int LIST_MEM_CAPACITY = 2 * 1024 * 1024; // 2m
		/**
		 * The list of statements in the list
		 */
		private final Statement[] mData;
		/**
		 * The number of statements in the list.
		 */
		private int mSize;
		private int mMemory;
		private RDFStream mStream;

		public StatementList() {
			this(LIST_COUNT_CAPACITY);
		}

		public StatementList(int capacity) {
			mData = new Statement[capacity];
			mSize = 0;
		}

		private boolean add(Statement stmt) {
			mData[mSize++] = stmt;

			mMemory += Value.lex(stmt.object()).length();

			// Reports the list as full at 10000 statements or once the object lexical lengths pass
			// 2 MiB, whichever comes first. Subject and predicate sizes are not counted. Example:
			// 500 statements with 5000-character literals reach about 2.5 MB and close the list
			// early.
			return mSize == mData.length || mMemory > LIST_MEM_CAPACITY;
		}

		private void reset(RDFStream theStream) {
			mSize = 0;
			mMemory = 0;
			mStream = theStream;
		}

		@Override
		public Resource getContext() {
			return mStream.getContext();
		}

		/**
		 * Gets the statements in the list. Note that this may extend the actual number and the size should be
		 * used for bounds checking.
		 *
		 * @return the statements in the list
		 */
		@Override
		public Statement[] statements() {
			return mData;
		}

		/**
		 * Gets the number of statements in the list.
		 *
		 * @return the number of statements in the list
		 */
		@Override
		public int size() {
			return mSize;
		}
	}

	private static class NamespaceCollector implements RDFNamespaceHandler {
		/**
		 * Keeps at most 100 namespaces; offer drops any further ones without an error.
		 */
		private final Queue<Namespace> mNamespaces = Queues.newArrayBlockingQueue(100);

		public Iterable<Namespace> namespaces() {
			return mNamespaces;
		}

		@Override
		public synchronized void handleNamespace(String prefix, String uri) {
			mNamespaces.offer(Values.namespace(prefix, uri));
		}
	}

	/**
	 * Indicates that processing has been cancelled.
	 */
	public static class ProcessingCancelledException extends RuntimeException {
		public ProcessingCancelledException(String theMessage) {
			super(theMessage);
		}
	}

	/**
	 * Used to tell all consumers to stop what they're doing
	 */
	private static final StatementList STOP_ALL_CONSUMERS = new StatementList(0);

	/**
	 * Used to tell a consumer to stop what it's doing
	 */
	private static final StatementList STOP_ONE_CONSUMER = new StatementList(0);

	/**
	 * Just a sample main for quickly choosing reasonable concurrency for the data loader
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		TextTabularOutput t = new TextTabularOutput(System.out, new String[]{"Processors", "Parser", "Handlers"});

		for (int availableProcessors : new int[] { 2, 4, 8, 16, 32, 64, 128 }) {
			// Prints a candidate sizing table only; the constructor uses half the processors
			// instead. Example for 8 processors: 8 × (1 − 0.3) = 5.6 → 5, floor(5 / 2.33) = 2
			// parsers, round(1.33 × 2) = 3 handlers.
			int maxProcessors = (int) (availableProcessors * (1.0 - 0.1 * (Math.log(availableProcessors) / Math.log(2.0))));
			double maxConsumerRatio = 1.33;
			int maxParserCount = Math.max(1, (int) Math.floor(maxProcessors / (1 + maxConsumerRatio)));
			t.addRow(new Object[] { availableProcessors, maxParserCount, (int) Math.round(maxConsumerRatio * maxParserCount) });
		}
		t.output();
	}
}
