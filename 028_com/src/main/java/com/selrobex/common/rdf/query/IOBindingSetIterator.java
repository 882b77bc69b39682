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
 * <p> Wraps an input stream with a thread running the parser.  This allows the parsing to happen in a background
 * thread and allows exceptions that happen during parsing to be dealt seamlessly. </p>
 */
public final class IOBindingSetIterator extends AbstractIterator<BindingSet> implements BindingSetIterator,
		PeekingIterator<BindingSet>, CloseableIterator<BindingSet> {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IOBindingSetIterator.class);

	/**
	 * Signals the iteration has completed.
	 */
	private final AtomicBoolean done = new AtomicBoolean(false);

	/**
	 * The queues on which we put the binding values as they are read from the stream and return them as they are requested
	 */
	private final ArrayBlockingQueue<BindingSet> mBindingSetQueue = new ArrayBlockingQueue<>(1000);
	/**
	 * The reader that actually returns the binding values
	 */
	private final ParseService mParseService;
	/**
	 * The exception if one occurs or null if the parse completed successfully
	 */
	private Exception mError;
	/**
	 * Special end of stream marker value
	 */
	private static final BindingSet EOS = BindingSets.builder().build();
	/**
	 * Seen the end-of-stream flag
	 */
	private final AtomicBoolean seenEndFlag = new AtomicBoolean(false);
	/**
	 * The binding names
	 */
	private final AtomicReference<List<String>> mBindingNames = new AtomicReference<>();

	/**
	 * Parsing does not start here; the background parser starts on the first hasNext or next.
	 * Until the parser reports its names, variables() returns an empty list.
	 */
	public IOBindingSetIterator(final InputStream theStream, final QueryResultFormat theFormat) {
		mParseService = new ParseService(theStream, theFormat);

		mBindingNames.set(Collections.emptyList());

		Disposables.markCreated(this);
	}

	@Override
	protected BindingSet computeNext() {
		if (done.get()) {
			seenEndFlag.set(true);
			return endOfData();
		}

		// The parser starts lazily on the first request. The NEW check keeps a later call from
		// starting the service a second time.
		if (!mParseService.isRunning() && mParseService.state() == Service.State.NEW) {
			mParseService.startAsync();
		}

		try {
			// Blocks until the parser queues a row or the end marker. The queue holds at most 1000
			// rows, so a parser running ahead of the consumer waits on put.
			final BindingSet aBindingSet = mBindingSetQueue.take();

			// The error is checked before the marker, because run() records mError and only then
			// queues the marker that wakes this thread. Checked errors are wrapped as
			// UncheckedIOException.
			if (mError != null) {
				seenEndFlag.set(true);
				Throwables.propagateIfInstanceOf(mError, RuntimeException.class);
				throw new UncheckedIOException(new IOException(mError));
			}

			// This is an identity test against the shared EOS instance. Any binding set from the
			// parser, even an empty one, is a different object and is returned as a row.
			if (aBindingSet == EOS) {
				seenEndFlag.set(true);
				return endOfData();
			}
			else {
				return aBindingSet;
			}
		}
		catch (InterruptedException e) {
			// An interrupt while waiting ends the iteration and surfaces as an unchecked I/O
			// failure.
			seenEndFlag.set(true);
			throw new UncheckedIOException(new IOException(e));
		}
	}

	@Override
	public void close() {
		Disposables.markReleased(this);

		// Setting this first makes sendEndOfStream a no-op, so the parser thread never waits to
		// queue a marker nobody will read.
		seenEndFlag.set(true);

		// On a running service this calls triggerShutdown, which frees and closes the parser's
		// inputs. awaitTerminated then waits until run() has returned.
		mParseService.stopAsync();
		mParseService.awaitTerminated();
		// stopAsync skips triggerShutdown when parsing never started or already ended, so the
		// input is closed here as well.
		mParseService.triggerShutdown();
	}

	@Override
	public List<String> variables() {
		return mBindingNames.get();
	}

	/**
	 * Guava Service for handling the asynchronous parsing
	 */
	private class ParseService extends AbstractExecutionThreadService {

		/**
		 * The input stream to parse
		 */
		private final InputStream mStream;

		/**
		 * The format of the stream
		 */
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
				// On normal completion the handler's end() queues the end marker.
				aParser.parse(mStream, new QueueingTupleQueryResultHandler());
			}
			catch (Exception e) {
				// record the error before waking the consumer so it is seen together with the marker
				mError = e;
				sendEndOfStream();
			}
		}

		@Override
		protected void triggerShutdown() {
			// Clearing the queue releases a parser blocked on put. The done flag makes computeNext
			// end and handle abort.
			mBindingSetQueue.clear();
			done.set(true);

			try {
				mStream.close();
			}
			catch (Exception e) {
				// A failed close is only logged, so shutdown still completes.
				LOGGER.warn("Failed to close input stream from binding set iteration: {}", e.getMessage());
			}
		}
	}

	/**
	 * Return the binding values as they're parsed from the stream
	 */
	private class QueueingTupleQueryResultHandler implements SelectQueryResultHandler {

		public void start() {

		}

		public void end() {
			sendEndOfStream();
		}

		public void variables(@Nonnull final List<String> theNames) {
			mBindingNames.set(theNames);
		}

		@Override
		public void handle(@Nonnull final BindingSet theBindingSet) {
			// After close, parsing is aborted by throwing. run() catches that exception as mError.
			if (done.get()) {
				sendEndOfStream();
				throw new QueryResultHandlerException("Closed");
			}

			try {
				mBindingSetQueue.put(theBindingSet);
			}
			catch (InterruptedException e) {
				sendEndOfStream();
				throw new QueryResultHandlerException(e);
			}
		}

		@Override
		public void links(@Nonnull final List<String> theList) {

		}
	}

	/**
	 * Send the end-of-stream marker, unless we've already.
	 */
	private void sendEndOfStream() {
		// Once the consumer has seen the end or closed, no marker is queued. Otherwise put could
		// block forever on a full queue that nobody drains.
		try {
			if (seenEndFlag.get()) {
				return;
			} else {
				mBindingSetQueue.put(EOS);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
