package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.base.Streams;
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

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic helper for dealing with RDF streams.
 */
public final class RDFStreamProcessor {

	/**
	 * Guava's exiting executor lets the JVM exit without waiting for these pooled threads; streams
	 * read through iteration() share this one pool.
	 */
	private static final ExecutorService EXECUTOR =
			MoreExecutors.getExitingExecutorService(
			(ThreadPoolExecutor)Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat(RDFStreamProcessor.class.getSimpleName() + "-%d").build()));

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamProcessor.class);

	private ExecutorService mExecutor;

	private ConcurrentLoadManager mLoadManager;

	private RDFStatementHandler.Factory mConsumerFactory;

	private int maxParserCount;
	private double consumerRatio = 1.33;
	/**
	 * Progress Output
	 */
	private OutputStream mProgressOut;
	/**
	 * Global namespace handler
	 */
	private RDFNamespaceHandler mNamespaceHandler = (prefix, uri) -> { };

	private final Set<Future<Void>> mProducers = Sets.newCopyOnWriteArraySet();

	/**
	 * When warn logging is enabled this will trigger a stack trace for the initialization of this
	 * object.  If an {@link Exception} happens during the processing of the stream this stack trace
	 * will be logged as well.
	 *
	 */
	private final Exception mCreatedTrace = LOGGER.isWarnEnabled() ? new Exception() : null;

	/**
	 * The largest update which will be parsed synchronously. Updates larger than this will use the multithreaded
	 * streaming.
	 */
	static final long SYNC_UPDATE_LIMIT = 65536;

	public static RDFStreamProcessor create() {
		return new RDFStreamProcessor();
	}

	public static StatementIterator iteration(final List<RDFStream> theStreams) {
		final RDFStreamProcessor aProcessor = create()
			// since we will return immediately, we want to keep the executor for when we need it
			.executor(new ForwardingExecutorService() {
				@Override
				protected ExecutorService delegate() {
					return EXECUTOR;
				}

				@Override
				public List<Runnable> shutdownNow() {
					// shutdownNow does not reach the delegate, so closing one iteration never
					// stops the shared EXECUTOR that other iterations still use.
					return Collections.emptyList();
				}
			})
			.handler(new NamespaceCollector())
			.add(theStreams);

		return aProcessor.getLoadManager().iteration();
	}

	private RDFStreamProcessor() {
		// autodetect num cores
		int availableProcessors = Runtime.getRuntime().availableProcessors();

		// Fewer threads per core as the core count grows. For 8 cores, log2(8) = 3, so 8 * (1 -
		// 0.3) = 5.6, truncated to 5. At 1024 cores or more the factor reaches zero or below, and
		// the max in the next line keeps one parser.
		int maxProcessors = (int) (availableProcessors * (1-(0.10*(Math.log(availableProcessors)/Math.log(2.0)))));
		// Splits the threads between parsers and consumers in a 1 : 1.33 ratio. Continuing the
		// 8-core example, floor(5 / 2.33) = 2 parsers and round(2 * 1.33) = 3 consumers. With 2
		// cores the floor is 0, raised to 1.
		maxParserCount = Math.max(1, (int) Math.floor(maxProcessors/(1+consumerRatio)));
	}

	private ConcurrentLoadManager getLoadManager() {
		if (mLoadManager == null) {
			mLoadManager = new ConcurrentLoadManagerImpl();
		}
		return mLoadManager;
	}

	public RDFStreamProcessor handler(final RDFStatementHandler.Factory theHandlerFactory) {
		mConsumerFactory = theHandlerFactory;
		return this;
	}

	public RDFStreamProcessor handler(final RDFNamespaceHandler theNamespaceHandler) {
		mNamespaceHandler = theNamespaceHandler;
		return this;
	}

	public RDFStreamProcessor executor(final ExecutorService theExecutor) {
		mExecutor = theExecutor;
		return this;
	}

	public RDFStreamProcessor monitorOutput(final OutputStream theStream) {
		mProgressOut = theStream;
		return this;
	}

	public RDFStreamProcessor add(final RDFStream theStream) {
		getLoadManager().add(theStream);
		return this;
	}

	public RDFStreamProcessor add(final Iterable<RDFStream> theStreams) {
		final ConcurrentLoadManager aLoadManager = getLoadManager();
		for (final RDFStream aStream : theStreams) {
			aLoadManager.add(aStream);
		}
		return this;
	}

	public Throwable getException(final RDFStream theStream) {
		return getLoadManager().getException(theStream);
	}

	public void process() throws InvalidRDF, IOException {
		Map<RDFStream, Exception> aExceptions = processSilently();
		if (!aExceptions.isEmpty()) {
			Throwable e = aExceptions.values().iterator().next();

			// unwrap the error if it's a handler thing
			if (e instanceof RDFHandlerException && e.getCause() != null) {
				e = e.getCause();
			}
			// Only the first recorded exception is thrown, unwrapped one level when a handler
			// wrapped it.
			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e, InvalidRDF.class);
			// if it's not caught for some bizzare reason (also the compiler isn't too smart), do what a
			// RDFParser would have done and wrap it as an invalid rdf exception
			throw new InvalidRDF(e.getMessage(), -1, -1);
		}
	}

	public Map<RDFStream, Exception> processSilently() {
		// A handler factory is required here. Without one, only iteration() can drain the queues.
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
	 * Work items for Consumers.
	 * <p/>
	 * {@link #STOP_ALL_CONSUMERS} is the signal to shut down the consumers. Otherwise this is a list of
	 * statements to consume.
	 *
	 */
	private static final StatementList STOP_ALL_CONSUMERS = new StatementList(0);

	/**
	 * Like STOP_ALL_CONSUMERS, this is a sentinel compared by identity. Its contents are never
	 * read.
	 */
	private static final StatementList STOP_ONE_CONSUMER = new StatementList(0);

	private interface ConcurrentLoadManager {

		void putList(StatementList theList) throws InterruptedException;

		void add(RDFStream theStream);

		StatementList takeList() throws InterruptedException;

		void returnList(StatementList theList) throws InterruptedException;

		StatementList newList(RDFStream theStream) throws InterruptedException;

		RDFStream nextStream();

		void setException(RDFStream theStream, Exception theException);

		boolean isException(RDFStream theStream);

		Throwable getException(RDFStream theStream);

		void handleNamespace(String prefix, String uri);

		Map<RDFStream, Exception> processAndWait();

		StatementIterator iteration();

		void incrementProgress(long theProgress);

		void pause();

		void resume();

		void cancel(String theCause);
	}

	private class ConcurrentLoadManagerImpl implements ConcurrentLoadManager {

		private static final int MAX_QUEUE_CAPACITY = 16;
		private final BlockingQueue<RDFStream> mStreams;
		private final BoundedBuffer<StatementList> mWorkQueue = new BoundedBuffer<StatementList>(MAX_QUEUE_CAPACITY);
		private final BlockingQueue<StatementList> mIdleQueue;
		private final ConcurrentMap<RDFStream, Exception> mExceptions = new ConcurrentHashMap<RDFStream, Exception>();
		private final AtomicInteger mProducersRunning = new AtomicInteger(0);
		private final AtomicInteger mConsumersRunning = new AtomicInteger(0);
		private final List<Future<?>> mConsumerFutures = Lists.newArrayList();
		private volatile boolean mClosed = false;
		/**
		 * <code>true</code> while a small stream is being parsed synchronously in the add method.
		 * Processing is not allowed while this is set.
		 *
		 */
		private volatile boolean mSyncAdd = false;
		private final CountDownLatch mNamespaceLatch;
		private final ProgressMonitor mMonitor;
		private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(1000000);
		private final ExecutionGroup mConsumerGroup;
		private String mCancelCause = null;

		private final Runnable mProducerFinishedTask = new Runnable() {
			@Override
			public void run() {
				int aProducersRunning = mProducersRunning.decrementAndGet();
				LOGGER.debug("Producer finished, remaining {}", aProducersRunning);
				if (mNamespaceLatch != null) {
					mNamespaceLatch.countDown();
				}

				assert (aProducersRunning >= 0);
				// The last producer to finish after close() is the one that sends the final stop.
				// If no producer is running at close(), close() sends it itself.
				if (aProducersRunning == 0 && mClosed) {
					// All producers are done, so we can signal all consumers to finish
					mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);
					// clean up the idle queue since we've finished processing and no idle queue
					// items will ever be used
					mIdleQueue.clear();
				}
				else if (mConsumerFactory != null) {
					// we know there is something to do
					int aMaxConsumerCount = maxConsumerCount();
					int aConsumerCount = mConsumersRunning.get();
					// Trims consumers to match the producers still running, e.g. 3 producers down
					// to 2 gives round(2 * 1.33) = 3 consumers. The count is lowered by CAS before
					// the stop signal is queued, so two threads can't both retire the same
					// consumer.
					while (aConsumerCount > aMaxConsumerCount) {
						if (mConsumersRunning.compareAndSet(aConsumerCount, aConsumerCount - 1)) {
							LOGGER.debug("Finishing a consumer, remaining {}", aConsumerCount - 1);
							// signal to stop one consumer only
							mWorkQueue.putUninterruptibly(STOP_ONE_CONSUMER);
						}
						aConsumerCount = mConsumersRunning.get();
					}
				}
			}
		};

		private ConcurrentLoadManagerImpl() {
			// cap the queue here to ensure we can fill blocked work items.
			// but when we drain the idle queue, don't block or we won't make progress
			LOGGER.debug("Loader initialized with {} max parsers and {} max handlers", maxParserCount, maxConsumerCount(maxParserCount));
			// Longest streams are taken first, since the comparator orders by length descending.
			mStreams = new PriorityBlockingQueue<RDFStream>(MAX_QUEUE_CAPACITY, (s1, s2) -> Longs.compare(s2.length(),
			                                                                                              s1.length()));
			// Sized for the work queue plus one list in hand per parser and per consumer. For
			// example, 16 + 2 + 3 = 21 with 2 parsers.
			mIdleQueue = new ArrayBlockingQueue<StatementList>(MAX_QUEUE_CAPACITY + maxParserCount + maxConsumerCount(maxParserCount));
			// The latch exists only in iteration mode (no handler factory). Any one of these
			// releases it: the first queued batch, a producer finishing, a recorded exception, or
			// the iterator closing.
			mNamespaceLatch = mConsumerFactory != null ? null : new CountDownLatch(1);
			mConsumerGroup = ExecutionGroup.concurrent(mExecutor);
			mMonitor = mProgressOut == null? ProgressMonitor.silent() : ProgressMonitor.builder("Parsing triples")
				.maxProgress(0)
				.output(mProgressOut)
				.reportIntervalPercent(1)
				.messageFormatter(new ProgressMonitor.DefaultProgressFormatter() {
					private final String mFormat = " (%s triples - %1.1fK triples/sec)";
					@Override
					public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
						final long aTripleCount = mReportInterval.getCount();
						final long aTime = mReportInterval.getElapsedTime();
						final float aSpeed;
						if (aTime == 0) {
							aSpeed = 0;
						}
						else {
							aSpeed = (float)aTripleCount/aTime;
						}
						return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(mFormat, Numbers.readable(aTripleCount), aSpeed);
					}
				})
				.build();
		}

		private int maxProducerCount() {
			// maxProducers seems arbitrarily high, but it's not easy to control the data rate
			// at the sub stream level because parsing will outrun our queue fills.
			// we should be able to add a sub producer to limit the fill rate directly and have
			// a better control of the total memory at any time.
			return maxParserCount;
		}

		private int maxConsumerCount(int theParserCount) {
			return Math.max(1, (int)Math.round(theParserCount * consumerRatio));
		}

		private int maxConsumerCount() {
			return maxConsumerCount(mProducersRunning.get());
		}

		@Override
		public synchronized void add(final RDFStream theStream) {
			Preconditions.checkState(!mClosed, "Already closed");

			// Small streams are parsed inline on the caller's thread straight into a handler,
			// skipping the queues. This path needs a handler factory, so iteration mode always
			// queues. These bytes are never added to the progress maximum.
			if (theStream.length() < SYNC_UPDATE_LIMIT && mConsumerFactory != null) {
				RDFStatementHandler aStmtHandler = mConsumerFactory.create();
				DirectProducer aProducer = new DirectProducer(this, theStream, aStmtHandler);
				// While this is set, processAndWait refuses to run.
				mSyncAdd = true;
				try {
					theStream.parse(aProducer);
				}
				catch (Exception e) {
					setException(theStream, e);
				}
				finally {
					mSyncAdd = false;
					try {
						Closeables.close(theStream, true);
					}
					catch (IOException e) {
						RDFStreamProcessor.LOGGER.error("IOException", e);
					}
				}
			}
			else {
				mStreams.add(theStream);

				mMonitor.incrementMaxProgress(theStream.length());

				// A stream is queued before producers are started, so a new producer always has
				// work. Once the producer limit is reached, streams wait for a running producer to
				// poll them.
				if (mProducersRunning.get() < maxProducerCount()) {
					startProducer();
					// consumer count can be greater than producer count in an IO bound
					// scenario.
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
		public void putList(final StatementList theList) throws InterruptedException {
			assert (theList != null);
			// Empty batches must never be queued, because an empty list would look like real work
			// to a consumer.
			assert (theList == STOP_ALL_CONSUMERS || theList.mSize > 0);

			// periodically report the queue state and the progress
			if (theList != STOP_ALL_CONSUMERS && mReportInterval.increment(theList.mSize)) {
				LOGGER.trace(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)",
				                           mWorkQueue.size(),
				                           mIdleQueue.size(),
				                           mProducersRunning.get(),
				                           mConsumersRunning.get()));
				mMonitor.print();
			}
			// This blocks once the bounded buffer holds 16 batches, which throttles parsing to the
			// consumers' pace.
			mWorkQueue.put(theList);

			if (mNamespaceLatch != null) {
				// once we have namespaces, we can count down
				mNamespaceLatch.countDown();
			}
		}

		@Override
		public void returnList(final StatementList theList) throws InterruptedException {
			mIdleQueue.put(theList);
		}

		@Override
		public StatementList newList(final RDFStream theStream) throws InterruptedException {
			// Reuses a returned list if one is idle; otherwise it allocates. It never blocks, so
			// producers keep making progress.
			StatementList aList = mIdleQueue.poll();
			if (aList == null) {
				aList = new StatementList();
			}
			aList.reset(theStream);
			return aList;
		}

		@Override
		public void handleNamespace(final String prefix, final String uri) {
			mNamespaceHandler.handleNamespace(prefix, uri);
		}

		@Override
		public RDFStream nextStream() {
			return mStreams.poll();
		}

		/**
		 * Set the exception for this load.  Applications can check if there
		 * was an exception while processing various {@link RDFStream}.
		 * @param theStream the stream that had the exception
		 * @param theException the exception caught
		 */
		@Override
		public void setException(RDFStream theStream, Exception theException) {
			final String aMsg = RDFStreams.formatParseException(theStream, theException);
			// if we were cancelled, keep the exception from the cancellation
			if (mCancelCause != null) {
				return;
			}
			Throwable aCause = Throwables.getRootCause(theException);
			if (aCause instanceof FileNotFoundException || aCause instanceof InvalidRDF) {
				LOGGER.warn("Error during loading " + aMsg);
			}
			else {
				LOGGER.warn("Error during loading " + aMsg, theException);
			}

			if (mCreatedTrace != null) {
				LOGGER.warn("Parse process creator: ", mCreatedTrace);
			}

			// We will never call handleNamespace, so we need to release the latch
			if (mNamespaceLatch != null) {
				mNamespaceLatch.countDown();
			}

			// ConcurrentHashMap rejects null keys. A producer that fails before it gets a stream
			// has no stream to record the error under.
			if (theStream != null) {
				mExceptions.put(theStream, theException);
			}

			// fatal error, cancel it all
			if (aCause instanceof OutOfMemoryError) {
				this.cancel(aCause.toString());
			}
		}

		private void setException(final Exception theException) {
			setException(RDFStreams.EMPTY, theException);
		}

		@Override
		public boolean isException(final RDFStream theStream) {
			// An entry under RDFStreams.EMPTY is a global failure, such as a cancel or an error in
			// processAndWait, and it stops every producer.
			return mExceptions.containsKey(theStream) || mExceptions.containsKey(RDFStreams.EMPTY);
		}

		@Override
		public Throwable getException(final RDFStream theStream) {
			return mExceptions.get(theStream);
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

		private void startProducer() {
			mProducersRunning.incrementAndGet();
			ProducerThread aProducer = new ProducerThread(this, mProducerFinishedTask);
			LOGGER.debug("Starting producer " + mProducersRunning.get());
			mProducers.add(mExecutor.submit(aProducer));
		}

		private void startConsumer() {
			mConsumersRunning.incrementAndGet();
			LOGGER.debug("Starting consumer " + mConsumersRunning.get());
			Consumer aConsumer = new Consumer(this, mConsumerFactory.create());
			mConsumerFutures.add(aConsumer.getFuture());
			mConsumerGroup.add(aConsumer);
		}

		private void logStats() {
			LOGGER.debug(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)",
			                           mWorkQueue.size(),
			                           mIdleQueue.size(),
			                           mProducersRunning.get(),
			                           mConsumersRunning.get()));
		}

		private void close() {
			mClosed = true;
			// NOTE: we shouldn't ever be adding values the stream, otherwise we need to
			// check if the timing here is correct.
			if (mProducersRunning.get() == 0) {
				// No producers are running, so signal the consumers that they should stop.
				mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);
			}
		}

		@Override
		public Map<RDFStream, Exception> processAndWait() {
			try {
				Preconditions.checkState(!mSyncAdd, "An update is already in progress");

				close();

				mConsumerGroup.executeAndWait();

				logStats();

				mMonitor.stop();
			}
			catch (Exception e) {
				setException(e);
			}

			return mExceptions;
		}

		@Override
		public void cancel(String theCause) {
			mCancelCause = theCause;
			
			// forcibly cancel all producers by interrupting
			mProducers.forEach(f -> f.cancel(true));
			
			// wipe out all the work
			mWorkQueue.clear();
			mIdleQueue.clear();

			mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);

			mExceptions.put(RDFStreams.EMPTY, new ProcessingCancelledException(mCancelCause));

			// Returns only after every consumer has finished its handler.
			mConsumerFutures.forEach(Streams.uncheckedConsumer(future -> Uninterruptibles.getUninterruptibly((Future) future)));
		}

		@Override
		public StatementIterator iteration() {
			close();
			return new StmtIter();
		}

		private final class StmtIter extends AbstractIterator<Statement> implements StatementIterator {

			{
				Disposables.markCreated(this);
			}

			private StatementList mList;

			private Iterator<Statement> mIter = ImmutableSet.<Statement>of().iterator();

			private boolean mClosed = false;

			@Override
			public void close() {
				Disposables.markReleased(this);
				if (!mClosed) {
					mClosed = true;
					// Releases the latch so a thread blocked in namespaces() is not left waiting
					// on a closed iteration. The mClosed guard makes this run once.
					mNamespaceLatch.countDown();
					// Streams not yet polled are dropped, and running producers are stopped so
					// they do not block on a work queue nobody reads.
					mStreams.clear();
					cancel("Iteration closed");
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
					if (!mIter.hasNext()) {
						// if the current list is not null, put it in the idle queue so it can be re-used
						if (mList != null) {
							// The batch's array is reused once it is back in the idle queue, so it
							// is returned only after its iterator is exhausted.
							returnList(mList);
						}

						mList = takeList();
						if (mList == STOP_ALL_CONSUMERS) {
							// The stop sentinel is left unconsumed for no one else here. Errors
							// recorded by the time the data ends are still thrown.
							checkException();
							return endOfData();
						}

						mIter = ArrayUtil.iterator(mList.statements(), 0, mList.size());
					}

					// Checked on every statement, so a failure in any stream ends the whole
					// iteration.
					checkException();

					Statement aStmt = mIter.next();
					// A stream with a context overrides whatever graph the parsed statement
					// carried.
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
					// Waits until the first batch is queued or parsing ends, so namespaces
					// declared before the first statements are included.
					mNamespaceLatch.await();
					// Only processors built by iteration() install a NamespaceCollector, and this
					// cast relies on that.
					return new ImmutableNamespaces(((NamespaceCollector) mNamespaceHandler).namespaces());
				}
				catch (InterruptedException e) {
					throw new RuntimeException();
				}
			}
		}
	}

	private static class ProducerThread extends Worker {

		private ProducerThread(final ConcurrentLoadManager theLoadManager, final Runnable theFinalTask) {
			super(theLoadManager, theFinalTask);
		}

		@Override
		protected void work() {
			while (true) {
				RDFStream aStream = null;
				try {
					aStream = mManager.nextStream();

					if (aStream == null) {
						break;
					}

					LOGGER.debug("Start parsing {}", aStream.getName());

					Producer aProducer = new Producer(mManager, aStream);

					aStream.parse(aProducer);

					LOGGER.debug("Finished parsing {}", aStream.getName());
				}
				catch (Exception e) {
					// The stream is recorded and the loop moves on to the next stream. One bad
					// stream does not stop this producer.
					mManager.setException(aStream, e);
				}
				catch (Throwable e) {
					mManager.setException(aStream, new RuntimeException(e));
				}
				finally {
					try {
						// Every polled stream is closed, even if parsing failed.
						Closeables.close(aStream, true);
					}
					catch (IOException e) {
						RDFStreamProcessor.LOGGER.error("IOException", e);
					}
				}
			}
		}
	}

	/**
	 * Handler which batches parsed {@link Statement statements} into lists and queues them for the consumers.
	 *
	 */
	private static class Producer extends AbstractRDFHandler {

		private final ConcurrentLoadManager mManager;
		private final RDFStream mStream;
		private StatementList mCurrentList;
		private long mBytesRead = 0;

		public Producer(final ConcurrentLoadManager theLoadManager, final RDFStream theStream) {
			mManager = theLoadManager;
			mStream = theStream;
		}

		@Override
		public void start() throws RDFHandlerException {
			try {
				mCurrentList = mManager.newList(mStream);
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull final String prefix, @Nonnull final String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		@Override
		public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
			try {
				// The error check runs once per full batch, not per statement. A consumer's
				// failure therefore stops parsing within at most one batch.
				if (mCurrentList.add(theStatement)) {
					// a consumer has signalled an exception
					if (mManager.isException(mStream)) {
						Throwable e = mManager.getException(mStream);
						Throwables.propagateIfInstanceOf(e, RDFHandlerException.class);
						throw new RDFHandlerException(e);
					}
					//else it can be handled normally
					mManager.putList(mCurrentList);
					// if we successfully put a non-null list, we can get another
					mCurrentList = mManager.newList(mStream);
					// when we get a repeat list, update our read bytes
					reportBytesRead();
				}
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void end() throws RDFHandlerException {
			try {
				// Only non-empty batches are queued, which putList asserts.
				if (mCurrentList.mSize > 0) {
					mManager.putList(mCurrentList);
				}
				// done parsing this producer, update our total bytes read
				reportBytesRead();
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		private void reportBytesRead() {
			final long aBytesRead = mStream.bytesRead();
			// Reports only the bytes read since the last report. For example, reads of 400 and
			// then 1000 add 400 and then 600.
			mManager.incrementProgress(aBytesRead - mBytesRead);
			mBytesRead = aBytesRead;
		}
	}

	private static class DirectProducer extends AbstractRDFHandler {

		private final ConcurrentLoadManager mManager;
		private final RDFStatementHandler mHandler;
		private final RDFStream mStream;
		private StatementList mCurrentList;

		public DirectProducer(final ConcurrentLoadManager theLoadManager, final RDFStream theStream, final RDFStatementHandler theHandler) {
			mManager = theLoadManager;
			mStream = theStream;
			mHandler = theHandler;
		}

		@Override
		public void start() throws RDFHandlerException {
			try {
				mCurrentList = mManager.newList(mStream);
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull final String prefix, @Nonnull final String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		@Override
		public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
			try {
				if (mCurrentList.add(theStatement)) {
					mHandler.handleStatements(mCurrentList);
					mCurrentList = mManager.newList(mStream);
				}
			}
			catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void end() throws RDFHandlerException {
			try {
				if (mCurrentList.mSize > 0) {
					mHandler.handleStatements(mCurrentList);
				}
				mHandler.finish();
				// The last list goes back to the idle pool once the handler has finished.
				mManager.returnList(mCurrentList);
			}
			catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}
	}

	private static class Consumer extends Worker {

		private final RDFStatementHandler mHandler;
		private final CompletableFuture<Object> mFuture = new CompletableFuture<Object>();

		private Consumer(ConcurrentLoadManager theLoadManager, RDFStatementHandler theHandler) {
			super(theLoadManager, null);
			mHandler = theHandler;
		}

		Future<?> getFuture() {
			return mFuture;
		}

		@Override
		protected void work() {
			boolean done = false;
			do {
				StatementList aList = null;
				try {
					aList = mManager.takeList();
					// Either stop signal calls finish() on this consumer's handler exactly once
					// before the loop exits.
					if (aList == STOP_ONE_CONSUMER || aList == STOP_ALL_CONSUMERS) {
						done = true;
						try {
							mHandler.finish();
						}
						finally {
							// all done, no more
							if (aList == STOP_ALL_CONSUMERS) {
								// send this to another consumer so the others will stop
								mManager.putList(STOP_ALL_CONSUMERS);
							}
						}
					}
					else {
						mHandler.handleStatements(aList);
						mManager.returnList(aList);
					}
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag and ends this consumer. Its future still
					// completes.
					Thread.currentThread().interrupt();
					done = true;
				}
				catch (Exception e) {
					// Failures are recorded against the batch's stream and the loop continues, so
					// the consumer keeps draining the queue.
					setManagerException(aList, e);
				}
				catch (Throwable e) {
					setManagerException(aList, new RuntimeException(e));
				}
			} while (!done);
			// cancel() blocks on this future, so it has to complete on every exit path of the
			// loop.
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

	private static abstract class Worker implements Callable<Void> {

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
			}
			finally {
				// Runs even when work() throws, so the producer count always goes down and the
				// final stop is never missed.
				if (mFinalTask != null) {
					mFinalTask.run();
				}
			}
			return null;
		}

		protected abstract void work();
	}

	private static class StatementList implements RDFStatementList {
		/**
		 * A batch is full at 10,000 statements.
		 */
		private static final int LIST_COUNT_CAPACITY = 10 * 1000;
		/**
		 * Or when the object lexical lengths sum to more than 2,097,152 characters. Subjects and
		 * predicates are not counted.
		 */
		private static final int LIST_MEM_CAPACITY = 2 * 1024 * 1024;
		private final Statement[] mData;
		private int mSize;
		private int mMemory;
		private RDFStream mStream;

		public StatementList() {
			this(LIST_COUNT_CAPACITY);
		}

		public StatementList(final int capacity) {
			mData = new Statement[capacity];
			mSize = 0;
		}

		/**
		 * Add the statement, returning if we are full or not.
		 * <p/>
		 * TODO: This is not a solid way to limit memory capacity but it's a good enough approximation.
		 *
		 * @param stmt
		 * 		The Statement
		 *
		 * @return If the StatementList is full
		 */
		private boolean add(final Statement stmt) {
			// Callers must reset() or create a fresh list once add returns true. Adding again past
			// capacity overruns the array.
			mData[mSize++] = stmt;
			mMemory += Value.lex(stmt.object()).length();

			// not 100% correct because of object string length limitations.  Really we should check
			// the utf-8 byte size, but this is so much quicker and near enough
			return mSize == mData.length || mMemory > LIST_MEM_CAPACITY;
		}

		private void reset(final RDFStream theStream) {
			mSize = 0;
			mMemory = 0;
			mStream = theStream;
		}

		@Override
		public Resource getContext() {
			return mStream.getContext();
		}

		@Override
		public Statement[] statements() {
			return mData;
		}

		@Override
		public int size() {
			return mSize;
		}
	}

	private static class NamespaceCollector implements RDFNamespaceHandler {
		/**
		 * At most 100 namespaces are kept. offer on a full ArrayBlockingQueue returns false, so
		 * later ones are dropped.
		 */
		private final Queue<Namespace> mNamespaces = Queues.newArrayBlockingQueue(100);

		public Iterable<Namespace> namespaces() {
			return mNamespaces;
		}

		@Override
		public synchronized void handleNamespace(String prefix, String uri) {
			// Synchronized because several producer threads may report namespaces at once.
			mNamespaces.offer(Values.namespace(prefix, uri));
		}
	}

	public static class ProcessingCancelledException extends RuntimeException {
		public ProcessingCancelledException(String theMessage) {
			super(theMessage);
		}
	}

	public static void main(String[] args) {
		TextTabularOutput t = new TextTabularOutput(System.out, new String[]{"Processors", "Parser", "Handlers"});
		int[] nums = new int[]{2,4,8,16,32,64,128};
		for (int cores: nums) {
			int maxProcessors = (int) (cores * (1-(0.10*(Math.log(cores)/Math.log(2.0)))));
			double maxConsumerRatio = 1.33;
			int maxParserCount = Math.max(1, (int) Math.floor(maxProcessors/(1+maxConsumerRatio)));
			// Prints the same sizing as the constructor, e.g. 16 cores gives 9 threads, 3 parsers
			// and 4 handlers.
			t.addRow(new Object[] {cores, maxParserCount, (int)Math.round(maxConsumerRatio*maxParserCount)});
		}

		t.output();
	}
}
