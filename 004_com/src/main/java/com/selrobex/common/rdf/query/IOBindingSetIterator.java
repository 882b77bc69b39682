/*
 * Streams SELECT results out of an input stream. A parser runs on a background service thread and
 * feeds a bounded queue, while the iterating thread takes from that queue. The parser starts
 * lazily on the first computeNext, so nothing is read until iteration begins. The handler queues
 * each binding set, and then the EOS marker at the end or after a parse error; the consumer stops
 * at EOS and rethrows any recorded error. Two flags coordinate shutdown: done makes the producer
 * stop, and seenEndFlag keeps the producer from queueing EOS once the consumer no longer reads.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.PeekingIterator;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultHandlerException;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.SelectQueryResultParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding set iterator implementation which deserializes the binding
 * sets on-the-fly with a blocking queue.
 *
 */
public final class IOBindingSetIterator extends AbstractIterator<BindingSet> implements BindingSetIterator, PeekingIterator<BindingSet>, CloseableIterator<BindingSet> {

	private static final Logger LOGGER = LoggerFactory.getLogger(IOBindingSetIterator.class);

	private final ParseService mParseService;

	private final AtomicBoolean done = new AtomicBoolean(false);

	/**
	 * The capacity bounds how far the parser can run ahead; with 1000 sets waiting, put blocks
	 * until the consumer takes one.
	 */
	private final ArrayBlockingQueue<BindingSet> mBindingSetQueue = new ArrayBlockingQueue<>(1000);

	private volatile Exception mError;

	/**
	 * Marker for end of data.
	 */
	private static final BindingSet EOS = BindingSets.builder().build();
	/**
	 * Set once the consumer has reached the end, failed or closed; sendEndOfStream then skips
	 * queueing EOS, so the producer does not block on a queue no one drains.
	 */
	private final AtomicBoolean seenEndFlag = new AtomicBoolean(false);

	private final AtomicReference<List<String>> mBindingNames = new AtomicReference<>();

	public IOBindingSetIterator(final InputStream theStream, final QueryResultFormat theFormat) {
		mParseService = new ParseService(theStream, theFormat);
		mBindingNames.set(Collections.<String>emptyList());
		Disposables.markCreated(this);
	}

	@Override
	protected BindingSet computeNext() {
		if (done.get()) {
			seenEndFlag.set(true);
			return endOfData();
		}

		// Start the parser only on the first call; later calls find it running or finished and
		// just read the queue.
		if (!mParseService.isRunning() && mParseService.state() == Service.State.NEW) {
			mParseService.startAsync();
		}

		try {
			final BindingSet aBindingSet = mBindingSetQueue.take();

			// The error is recorded before EOS is queued, so taking EOS after a failure finds it
			// here. It is also seen if rows queued earlier are still waiting, which ends iteration
			// at the next take. RuntimeExceptions are rethrown as they are; checked ones are
			// wrapped in UncheckedIOException.
			if (mError != null) {
				seenEndFlag.set(true);
				Throwables.propagateIfInstanceOf(mError, RuntimeException.class);
				throw new UncheckedIOException(new IOException(mError));
			}

			// Identity test: an empty binding set produced by the parser is a distinct object, so
			// it is still returned as a row.
			if (aBindingSet != EOS) {
				return aBindingSet;
			}
			seenEndFlag.set(true);
			return endOfData();
		}
		catch (final InterruptedException e) {
			seenEndFlag.set(true);
			throw new UncheckedIOException(new IOException(e));
		}
	}

	@Override
	public void close() {
		Disposables.markReleased(this);

		// Marking the end first makes the parser's sendEndOfStream return without putting EOS, so
		// it cannot block on the queue while close waits below.
		seenEndFlag.set(true);

		// On a started service, stopAsync calls triggerShutdown, which sets done and closes the
		// stream. Clearing the queue then frees a parser blocked in put, so its next handle sees
		// done and throws, and awaitTerminated can return. The explicit triggerShutdown afterwards
		// also closes the stream of a service that was never started, which stopAsync ends without
		// calling it.
		mParseService.stopAsync();
		mBindingSetQueue.clear();
		mParseService.awaitTerminated();
		mParseService.triggerShutdown();
	}

	@Override
	public List<String> variables() {
		// Empty until the parser reports the variable names, which can only happen after iteration
		// has started the parser.
		return mBindingNames.get();
	}

	private class ParseService extends AbstractExecutionThreadService {
		private final InputStream mStream;
		private final QueryResultFormat mFormat;

		private ParseService(final InputStream theStream, final QueryResultFormat theFormat) {
			mStream = theStream;
			mFormat = theFormat;
		}

		@Override
		protected String serviceName() {
			return "Drasator.IOBindingSetIteration.ParseService";
		}

		@Override
		protected void run() throws Exception {
			final SelectQueryResultParser aParser = QueryResultParsers.forSelectFormat(mFormat).get();

			try {
				aParser.parse(mStream, new QueueingTupleQueryResultHandler());
			}
			catch (final Exception e) {
				mError = e;
				sendEndOfStream();
			}
		}

		protected void triggerShutdown() {
			done.set(true);

			try {
				mStream.close();
			}
			catch (final Exception e) {
				LOGGER.warn("Failed to close input stream from binding set iteration: {}", e.getMessage());
			}
		}
	}

	private class QueueingTupleQueryResultHandler implements SelectQueryResultHandler {

		@Override
		public void handle(@Nonnull final BindingSet theBindingSet) {
			// After close, throwing out of the handler stops the parse; run then records the
			// exception as mError.
			if (done.get()) {
				sendEndOfStream();
				throw new QueryResultHandlerException("Closed");
			}

			try {
				mBindingSetQueue.put(theBindingSet);
			}
			catch (final InterruptedException e) {
				sendEndOfStream();
				throw new QueryResultHandlerException(e);
			}
		}

		/**
		 * Replaces the reference, so lists already handed out by variables() keep the old value.
		 */
		public void variables(@Nonnull final List<String> theNames) {
			mBindingNames.set(theNames);
		}

		public void end() {
			sendEndOfStream();
		}

		@Override
		public void links(@Nonnull final List<String> theLinks) {
		}

		@Override
		public void start() {
		}
	}

	/**
	 * Called from both the handler and run; put blocks while the queue is full, until the consumer
	 * takes an element or close clears the queue.
	 */
	private void sendEndOfStream() {
			try {
				if (seenEndFlag.get()) {
					return;
				}
				mBindingSetQueue.put(EOS);
			}
			catch (final InterruptedException e1) {
				throw new RuntimeException(e1);
			}
	}
}
