package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFHandlerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A class for processing multiple RDF streams concurrently.
 * </p>
 *
 * <p>
 * Each parser thread reads statements from one RDF stream at a time and collects them into batches
 * for the handler. Once the batch reaches its size limit, it is sent to the consumer threads for
 * processing by the handler. Exceptions that occur while parsing a stream are captured first and
 * are then either returned or thrown, depending on how processing was started.
 * </p>
 *
 * <p>
 * Namespaces are passed to the handler of the first consumer, or to the iteration when iterating
 * over the statements.
 * </p>
 *
 * <p>
 * To allow for the handler to be used by many threads the {@link RDFStatementHandler}
 * {@link com.selrobex.common.rdf.rio.RDFStatementHandler.Factory factory} interface is used;
 * a handler is created for each consumer.
 * </p>
 *
 * @see RDFStreamBase
 * @see RDFStreamBuilder
 * @see RDFStream
 * @see RDFStatementHandler
 * @see RDFStatementList
 */
public final class RDFStreamProcessor {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamProcessor.class);

	/**
	 * The handler for the statements
	 */
	private RDFStatementHandler.Factory mHandler;

	/**
	 * The data to upload
	 */
	private List<RDFStream> mStreams;

	/**
	 * The number of parsers to use (default 3)
	 */
	private int mParserCount = 3;

	/**
	 * The number of consumers (default 1)
	 */
	private int mConsumerCount = 1;

	/**
	 * Where to send progress updates (default none)
	 */
	private OutputStream mProgressOut;

	/**
	 * Wraps the single stream in a one-element list. A processor always works over a list of
	 * streams.
	 */
	public static RDFStreamProcessor forStream(RDFStream theStream) {
		return forStreams(theStream);
	}

	/**
	 * Create a new processor for the streams
	 *
	 * @param theStreams the streams
	 * @return the processor builder
	 */
	public static RDFStreamProcessor forStreams(RDFStream... theStreams) {
		return forStreams(Arrays.asList(theStreams));
	}

	/**
	 * Create a new processor for the streams
	 *
	 * @param theStreams the streams
	 * @return the processor builder
	 */
	public static RDFStreamProcessor forStreams(List<RDFStream> theStreams) {
		// The list is stored as given and is read only when processing starts, so changes made to
		// it before then take effect.
		return new RDFStreamProcessor(theStreams);
	}

	private RDFStreamProcessor(List<RDFStream> theStreams) {
		mStreams = theStreams;
	}

	public RDFStreamProcessor handler(RDFStatementHandler.Factory theHandler) {
		mHandler = theHandler;
		return this;
	}

	public RDFStreamProcessor parserCount(int theCount) {
		mParserCount = theCount;
		return this;
	}

	public RDFStreamProcessor handlerCount(int theCount) {
		mConsumerCount = theCount;
		return this;
	}

	public RDFStreamProcessor monitorOutput(OutputStream theStream) {
		mProgressOut = theStream;
		return this;
	}

	/**
	 * Process all of the statements and throw the first error if it exists.
	 *
	 * @throws RDFParseException
	 * @throws IOException
	 */
	public void process() throws RDFParseException, IOException {
		// Every stream is still attempted. Failures are only collected here, and at most one of
		// them is thrown.
		Map<RDFStream, Throwable> aExceptions = processSilently();

		if (!aExceptions.isEmpty()) {
			// The "first" error is whichever the ConcurrentHashMap yields first. This is not
			// necessarily the first error to occur.
			Throwable e = aExceptions.values().iterator().next();
			// Handler failures arrive wrapped in RDFHandlerException. The cause is unwrapped so
			// that an IOException or RDFParseException underneath is rethrown as its own type.
			if (e instanceof RDFHandlerException) {
				if (e.getCause() != null) {
					e = e.getCause();
				}
			}
			Throwables.propagateIfInstanceOf(e, IOException.class);
			Throwables.propagateIfInstanceOf(e, RDFParseException.class);
			// Any other error is wrapped, so callers only ever see the two declared exception
			// types.
			throw new RDFParseException(e);
		}
	}

	/**
	 * Start processing
	 *
	 * @return a map of all errors that occurred
	 */
	public Map<RDFStream, Throwable> processSilently() {
		// Returning early also avoids starting a manager that has no streams to parse.
		if (mStreams.isEmpty()) { // nothing to do
			return ImmutableMap.of();
		}

		ConcurrentLoadManager aManager = new ConcurrentLoadManagerImpl(this);
		return aManager.run();
	}

	/**
	 * Start processing and return an iterator over the {@link Statement statements}
	 *
	 * @return the iterator over the statements
	 */
	public StatementIteration<Throwable> iteration() {
		// In iteration mode there is no handler and no consumer thread; the iteration itself
		// drains the work queue. A null handler also makes the manager create the namespace latch.
		mHandler = null;
		mConsumerCount = 0;

		ConcurrentLoadManager aManager = new ConcurrentLoadManagerImpl(this);
		return aManager.iteration();
	}

	/**
	 * A signal to all consumers and producers that we have seen the end of all
	 * statements
	 */
	private static final StatementList FINAL_LIST = new StatementList(0);

	/**
	 * Producers fill StatementLists and put them on the bounded work queue. Consumers, or the
	 * iteration, take them and hand them back through the idle queue for reuse. The
	 * identity-compared FINAL_LIST marks the end.
	 */
	private static class ConcurrentLoadManagerImpl
			implements ConcurrentLoadManager {

		/**
		 * The maximum queue size before Producers are blocked by Consumers. (increase if blocking)
		 */
		private static final int MAX_QUEUE_CAPACITY = 16;

		/** The factory for creating handlers */
		private final RDFStatementHandler.Factory mFactory;

		/** The handler for handling namespaces */
		private RDFStatementHandler mNamespaceHandler;

		/** The streams to parse */
		private final BlockingQueue<RDFStream> mStreams;

		/** The parsers */
		private final Thread[] mProducers;

		/** The consumers */
		private final Thread[] mConsumers;

		/** The work */
		private final BlockingQueue<StatementList> mWorkQueue = new ArrayBlockingQueue<StatementList>(MAX_QUEUE_CAPACITY);

		/** The statement lists which have already been processed */
		private final BlockingQueue<StatementList> mIdleQueue;

		/** Any exceptions that occurred */
		private final ConcurrentMap<RDFStream, Throwable> mExceptions = new ConcurrentHashMap<RDFStream, Throwable>();

		/** The number of producers still running */
		private final AtomicInteger mProducersRunning = new AtomicInteger(0);

		/** A latch to indicate that the namespaces have been seen when only using in iteration mode */
		private final CountDownLatch mNamespaceLatch;

		/** Tracks the progress of the uploading */
		private final ProgressMonitor mMonitor;

		/** Track how long it takes to process a bunch of statements */
		private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(1000000);

		private ConcurrentLoadManagerImpl(RDFStreamProcessor theOptions) {
			final List<RDFStream> aInputs = theOptions.mStreams;
			mFactory = theOptions.mHandler;

			// The stream queue is pre-filled and sized to the inputs, with a capacity of at least
			// one. Producers only ever poll it.
			mStreams = new ArrayBlockingQueue<RDFStream>(Math.max(1, aInputs.size()), false, aInputs);
			// There are never more parser threads than streams; for example, 3 parsers over 2
			// streams start 2 threads.
			mProducers = new Thread[Math.min(theOptions.mParserCount, aInputs.size())];
			// The idle queue below is sized to the work queue plus one list held by each producer
			// and each consumer, so returning a list rarely blocks.
			mConsumers = new Thread[theOptions.mConsumerCount];
			// arbitrary sizing.. could probably be configured
			mIdleQueue = new ArrayBlockingQueue<StatementList>(MAX_QUEUE_CAPACITY + mProducers.length + mConsumers.length);

			// The latch exists only in iteration mode. The first queued batch, any exception or
			// close() releases it, so namespaces() cannot wait forever.
			mNamespaceLatch = mFactory != null ? null : new CountDownLatch(1);

			// The sum of all stream lengths is the progress maximum.
			long mTotalBytes = 0L;

			for (RDFStream aStream : aInputs) {
				mTotalBytes += aStream.length();
			}

			mMonitor = theOptions.mProgressOut == null
					   ? ProgressMonitor.silent()
					   : ProgressMonitor.builder("Parsing triples")
							 .maxProgress(mTotalBytes)
							 .output(theOptions.mProgressOut)
							 .reportIntervalPercent(mTotalBytes > 16 * 1024 * 1024 ? 1 : 10)
							 .messageFormatter(new ProgressMonitor.DefaultProgressFormatter() {
								private final String mFormat = " (%s triples - %1.1fK triples/sec)";

								@Override
								public String format(String theName, int theProgressPercentage, long theElapsedTime) {
									long aTripleCount = mReportInterval.getCount();
									long aTime = mReportInterval.getElapsedTime();
									// Reports 0 instead of Infinity or NaN when no time has
									// elapsed.
									float aSpeed = (aTime == 0 ? 0 : ((float) aTripleCount / (float) aTime));
									return super.format(theName, theProgressPercentage, theElapsedTime)
										   + String.format(mFormat, Numbers.readable(aTripleCount),
																   aSpeed);
								}
							 }).build();

		}

		@Override
		public StatementList takeList()
			throws InterruptedException {
			return mWorkQueue.take();
		}

		@Override
		public void putList(StatementList theList)
			throws InterruptedException {
			assert theList != null;
			// Only the end marker may be empty; endRDF never queues an empty list.
			assert theList == FINAL_LIST || theList.mSize > 0;

			// The end marker is excluded because it carries no statements to count.
			if (theList != FINAL_LIST && mReportInterval.increment(theList.mSize)) {
				LOGGER.debug(String.format("Queue size: %,d Idle size: %,d (P: %d C: %d)", mWorkQueue.size(),
																						   mIdleQueue.size(),
																						   mProducers.length,
																						   mConsumers.length));
				mMonitor.print();
			}

			mWorkQueue.put(theList);

			// Counting down an already released latch does nothing, so every put may call it.
			if (mNamespaceLatch != null) {
				mNamespaceLatch.countDown();
			}
		}

		@Override
		public void returnList(StatementList theList)
			throws InterruptedException {
			mIdleQueue.put(theList);
		}

		@Override
		public StatementList newList(RDFStream theStream)
			throws InterruptedException {
			// try and get one from the idle queue
			StatementList aList = mIdleQueue.poll();
			if (aList == null) {
				// didn't have one, just create a new one
				aList = new StatementList();
			}

			// clear it and bind it to the stream
			aList.reset(theStream);
			return aList;
		}

		@Override
		public void handleNamespace(String prefix, String uri) {
			mNamespaceHandler.handleNamespace(prefix, uri);
		}

		@Override
		public RDFStream nextStream() {
			// Returns null once every stream has been taken, which ends a producer's loop.
			return mStreams.poll();
		}

		@Override
		public void setException(RDFStream theStream, Throwable theException) {
			// A stream can fail before its first batch, so the latch is released here too.
			if (mNamespaceLatch != null) {
				mNamespaceLatch.countDown();
			}
			mExceptions.put(theStream, theException);
		}

		/**
		 * Errors not tied to one stream are keyed under RDFStreams.EMPTY. isException then reports
		 * true for every stream.
		 */
		private void setException(Throwable theException) {
			setException(RDFStreams.EMPTY, theException);
		}

		@Override
		public boolean isException(RDFStream theStream) {
			return mExceptions.containsKey(theStream) || mExceptions.containsKey(RDFStreams.EMPTY);
		}

		@Override
		public Throwable getException(RDFStream theStream) {
			return mExceptions.get(theStream);
		}

		@Override
		public void incrementProgress(long theProgress) {
			// -1 means that the loading process finished and we can print out the finished status
			boolean aFinished = theProgress == -1;
			if (aFinished) {
				mMonitor.stop();
			}
			else {
				mMonitor.increment(theProgress);
			}
		}

		private void startProducers() {
			for(int i = 0; i < mProducers.length; i++) {
				// The counter is raised before each thread starts. A producer that finishes at
				// once therefore cannot bring it to zero and end processing while others are still
				// to be started.
				mProducersRunning.incrementAndGet();
				mProducers[i] = new Thread(new ProducerThread(this), "Drasator.Loader.Producer"+ i);
				mProducers[i].start();
			}
		}

		private void startConsumers() {
			for(int i = 0; i < mConsumers.length; i++) {
				RDFStatementHandler aStmtHandler = mFactory.create();
				// The first consumer's handler also receives the namespaces of every stream. It is
				// called from the producer threads.
				if (i == 0) {
					mNamespaceHandler = aStmtHandler;
				}
				mConsumers[i] = new Thread(new Consumer(this, aStmtHandler), "Drasator.Loader.Consumer" + i);
				mConsumers[i].start();
			}
		}

		private void joinConsumers()
			throws InterruptedException {
			for(int i = 0; i < mConsumers.length; i++) {
				mConsumers[i].join();
			}
		}

		@Override
		public void producerFinished() {
			// Only the last producer to finish queues the end marker. The work queue is FIFO, so
			// every real batch is taken before it.
			int aProducersRunning = mProducersRunning.decrementAndGet();
			assert aProducersRunning >= 0;
			if (aProducersRunning == 0) {
				// signal the consumers initially on the take queue that were done and they should stop
				try {
					mWorkQueue.put(FINAL_LIST);
					// No producer will ask for a list again, so the recycled lists are dropped.
					mIdleQueue.clear();
				}
				catch (InterruptedException e) {
					setException(e);
				}
			}
		}

		@Override
		public Map<RDFStream, Throwable> run() {
			// start up
			try {
				// Consumers start first so that mNamespaceHandler is set before any parser can
				// report a namespace.
				startConsumers();
				startProducers();

				// it's too bad this isn't the fork/join framework
				joinConsumers(); // don't join producers, not necessary since consumers can't finish until producers have finished

				// clean up
				incrementProgress(-1);
			}
			catch (InterruptedException e) {
				setException(e);
			}

			// This is the live exception map.
			return mExceptions;
		}

		@Override
		public StatementIteration<Throwable> iteration() {
			final StmtIter aIter = new StmtIter();

			// Set before the producers start so that no namespace is reported to a null handler.
			mNamespaceHandler = aIter;

			startProducers();

			if (mProducers.length == 0) {
				mNamespaceLatch.countDown();
				mWorkQueue.offer(FINAL_LIST);
			}

			return aIter;
		}

		/**
		 * An iterator over the statements produced by the parsers
		 */
		private class StmtIter extends AbstractIteration<Statement, Throwable>
				implements StatementIteration<Throwable>, RDFStatementHandler {

			/** The list */
			private StatementList mList;

			/** The iterator over the list */
			private Iterator<Statement> mIter = Iterators.emptyIterator();

			/** The namespaces */
			private final List<Namespace> mNamespaces = Collections.synchronizedList(Lists.<Namespace>newArrayList());

			@Override
			public void close()
				throws Throwable {
				// Releases any namespaces() waiter. The recorded exception, keyed under EMPTY,
				// makes every producer stop at its next full batch, and any later computeNext
				// throw.
				mNamespaceLatch.countDown();

				setException(new RuntimeException("Closed iteration"));

				StatementList aList;
				while ((aList = mWorkQueue.poll()) != null) {
					if (aList == FINAL_LIST) {
						mWorkQueue.offer(FINAL_LIST);
						break;
					}
				}
			}

			/**
			 * Check for any errors from the parsing
			 *
			 * @throws Throwable
			 */
			private void checkException()
				throws Throwable {
				if (!mExceptions.isEmpty()) {
					// The map is checked non-empty just above, so the default value is not
					// expected to be used.
					Throwable aError = Iterables.getFirst(mExceptions.values(), new AssertionError());

					throw aError;
				}
			}

			@Override
			public Statement computeNext()
				throws Throwable {
				if (!mIter.hasNext()) {
					// if we had one from before, return it first, otherwise we seed the producers with more work
					if (mList != null) {
						// The exhausted list is recycled before blocking for the next one.
						returnList(mList);
					}

					mList = mWorkQueue.take();

					if (mList == FINAL_LIST) {
						checkException();
						return endOfData();
					}

					mIter = ArrayUtil.iterator(mList.statements(), 0, mList.size());
				}

				// This is checked for every statement, so a parse failure surfaces even in the
				// middle of a batch.
				checkException();

				Statement aStmt = mIter.next();

				// The stream's context replaces the context of the parsed statement.
				if (mList.getContext() != null) {
					aStmt = new ContextAwareStatement(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), mList.getContext());
				}

				return aStmt;
			}

			@Override
			public Iterable<Namespace> namespaces()
				throws Throwable {
				// we wait for namespaces to be processed
				// assumes that we will be seeding with a worklist that will result in namespaces being found within a single statement list
				mNamespaceLatch.await();
				return mNamespaces;
			}

			@Override
			public void handleStatements(RDFStatementList theList)
				throws IOException {
				// we only are interested in namespaces, so no need to worry about statements
				throw new UnsupportedOperationException("Only namespaces can be handled");
			}

			@Override
			public void finish()
				throws IOException {
				// don't do anything since we don't have a downstream handler (at our level, anyway)
			}

			@Override
			public void handleNamespace(String prefix, String uri) {
				mNamespaces.add(Values.namespace(prefix, uri));
			}
		}
	}

	/**
	 * A processor thread for processing the streams
	 */
	private static class ProducerThread implements Runnable {

		private final ConcurrentLoadManager mManager;

		private ProducerThread(ConcurrentLoadManager theManager) {
			mManager = theManager;
		}

		/**
		 * Takes streams until none are left. A failure is recorded against its stream and the loop
		 * moves on to the next one. producerFinished runs even if the loop ends abnormally.
		 */
		@Override
		public void run() {
			try {
				for (;;) {
					RDFStream aStream = null;
					try {
						aStream = mManager.nextStream();
						if (aStream == null) {
							break;
						}
						if (mManager.isException(aStream)) {
							continue;
						}

						LOGGER.debug("Start parsing {}", aStream.getName());

						Producer aProducer = new Producer(mManager, aStream);

						aStream.parse(aProducer);
					}
					catch (Throwable e) {
						String aMsg = e.getMessage() != null ? e.getMessage() : e.toString();
						// aStream is still null if nextStream itself failed.
						LOGGER.warn("Error parsing {}: {}", aStream, aMsg);
						mManager.setException(aStream, e);
					}
					finally {
						// Closeables.close ignores a null stream and, with true, logs and swallows
						// an IOException on close.
						try { Closeables.close(aStream, true); } catch(IOException e) { LOGGER.error("IOException", e); }
					}
				}
			}
			finally {
				mManager.producerFinished();
			}
		}
	}

	/**
	 * A handler for a single load manager
	 */
	private static class Producer extends RDFHandlerBase {

		/** The load manager */
		private final ConcurrentLoadManager mManager;

		/** The stream being parsed */
		private final RDFStream mStream;

		/** The current statement list */
		private StatementList mCurrentList;

		/** The number of bytes read */
		private long mBytesRead = 0;

		public Producer(ConcurrentLoadManager theManager, RDFStream theStream) {
			mManager = theManager;
			mStream = theStream;
		}

		@Override
		public void startRDF()
			throws RDFHandlerException {
			try {
				// The parser calls startRDF before any statement, so mCurrentList is set by then.
				mCurrentList = mManager.newList(mStream);
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void handleNamespace(String prefix, String uri)
			throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		@Override
		public void handleStatement(Statement theStatement)
			throws RDFHandlerException {
			try {
				// A true result means the batch is full. Failures are checked only at these
				// boundaries, and throwing from the handler aborts the parser for this stream.
				if (mCurrentList.add(theStatement)) {
					if (mManager.isException(mStream)) {
						Throwable e = mManager.getException(mStream);
						// An RDFHandlerException is rethrown unchanged; anything else is wrapped.
						Throwables.propagateIfInstanceOf(e, RDFHandlerException.class);
						throw new RDFHandlerException(e);
					}
					else {
						mManager.putList(mCurrentList);
						mCurrentList = mManager.newList(mStream);
						reportBytesRead();
					}
				}
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void endRDF()
			throws RDFHandlerException {
			try {
				// Only a non-empty remainder is queued, as putList asserts.
				if (mCurrentList.mSize > 0) {
					mManager.putList(mCurrentList);
				}

				reportBytesRead();
			}
			catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		/**
		 * Report the bytes read from the stream
		 */
		private void reportBytesRead() {
			final long aBytesRead = mStream.bytesRead();

			// The monitor takes increments, so only the change since the last report is passed;
			// for example, 5000 bytes read after 3000 adds 2000.
			mManager.incrementProgress(aBytesRead - mBytesRead);

			mBytesRead = aBytesRead;
		}
	}

	/**
	 * A Runnable for the consumers
	 */
	private static class Consumer implements Runnable {

		/** The load manager */
		private final ConcurrentLoadManager mManager;

		/** The handler */
		private final RDFStatementHandler mHandler;

		public Consumer(ConcurrentLoadManager theManager, RDFStatementHandler theHandler) {
			mManager = theManager;
			mHandler = theHandler;
		}

		@Override
		public void run() {
			// Each consumer stops on the end marker and puts it back, so every other consumer sees
			// it once.
			for(;;) {
				StatementList aList = null;
				try {
					aList = mManager.takeList();
					if (aList == FINAL_LIST) {
						// we're the last to see this message because the processors should have all shutdown before we finish up completely
						mHandler.finish();
						// notify the other consumers, but don't return it to the list
						mManager.putList(FINAL_LIST);
						break;
					}
					else {
						mHandler.handleStatements(aList);
						// The list is recycled only after the handler returns, since the handler
						// reads the shared array.
						mManager.returnList(aList);
					}
				}
				catch (InterruptedException e) {
					// interruption is ignored, keep consuming until the final list is seen
				}
				catch (Throwable e) {
					LOGGER.warn("Error parsing " + aList.mStream, e);
					if (aList == FINAL_LIST) {
						mManager.setException(RDFStreams.EMPTY, e);
						try {
							mManager.putList(FINAL_LIST);
						}
						catch (InterruptedException ie) {
							mManager.setException(RDFStreams.EMPTY, ie);
						}
						break;
					}
					// The error is recorded under the batch's stream, and that stream's producer
					// stops at its next full batch. The consumer keeps running.
					mManager.setException(aList.mStream, e);
				}
			}
		}
	}

	/**
	 * A simple list for holding data which can be later reused for processing batches
	 */
	private static class StatementList implements RDFStatementList {

		/**
		 * A batch ends at 10,000 statements or once the summed lengths of object string values
		 * exceed 2 MiB (2,097,152 characters).
		 */
		private static final int LIST_COUNT_CAPACITY = 10000;
		private static final int LIST_MEM_CAPACITY = 2 * 1024 * 1024;

		/** The data */
		private final Statement[] mData;

		/** The size of the list */
		private int mSize;

		/** An approximate amount of minimal memory used for the adding statements */
		private int mMemory;

		/** The stream being processed, keep track of it in case there was an exception */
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
			mMemory += stmt.getObject().stringValue().length();
			// Callers must hand the list off when this returns true; one more add on a full array
			// would overflow it.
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

		@Override
		public Statement[] statements() {
			// This is the whole backing array. Only the first size() entries belong to this batch;
			// the rest may hold older statements.
			return mData;
		}

		@Override
		public int size() {
			return mSize;
		}
	}

	private interface ConcurrentLoadManager {

		void putList(StatementList theList)
			throws InterruptedException;

		StatementList takeList()
			throws InterruptedException;

		void returnList(StatementList theList)
			throws InterruptedException;

		StatementList newList(RDFStream theStream)
			throws InterruptedException;

		RDFStream nextStream();

		void setException(RDFStream theStream, Throwable theException);

		boolean isException(RDFStream theStream);

		Throwable getException(RDFStream theStream);

		void handleNamespace(String prefix,
							 String uri);

		Map<RDFStream, Throwable> run();

		StatementIteration<Throwable> iteration();

		void producerFinished();

		void incrementProgress(long theProgress);
	}
}
