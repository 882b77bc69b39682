package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link AbstractIterator} over streams of RDF data.
 */
public final class StreamStatementIterator extends AbstractIterator<Statement> implements StatementIterator {

	/** The logger for this class. */
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementIterator.class);

	/** The underlying iteration over the streams */
	private StatementIterator mIter;

	/**
	 * Constructor
	 */
	public StreamStatementIterator(final RDFStream theStream) {
		this(ImmutableList.of(theStream));
	}

	/**
	 * Constructor
	 *
	 * @param theStreams streams to parse and iterate over
	 */
	public StreamStatementIterator(final List<RDFStream> theStreams) {
		// mIter is created once, here; this class only adapts it to Guava's AbstractIterator.
		mIter = RDFStreamProcessor.iteration(theStreams);

		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		try {
			return mIter.namespaces();
		}
		catch (Throwable e) {
			LOGGER.warn("Error getting namespaces", e);
			// Namespace failures are logged and fall back to empty namespaces, so a caller writing
			// prefixes can still go on.
			return ImmutableNamespaces.empty();
		}
	}

	@Override
	protected Statement computeNext() {
		try {
			// endOfData marks exhaustion for AbstractIterator; its null return is never handed to
			// callers.
			return mIter.hasNext() ? mIter.next() : endOfData();
		}
		catch (Throwable e) {
			// Unchecked IO failures, RuntimeExceptions and Errors pass through unchanged; anything
			// else, checked exceptions included, is wrapped so computeNext can throw it.
			Throwables.propagateIfPossible(e, UncheckedIOException.class);
			throw new UncheckedIOException(new IOException(e));
		}
	}

	/**
	 * Close this iterator, ensuring that the opened stream for the iterator is closed.
	 */
	@Override
	public void close() {
		Disposables.markReleased(this);
		try {
			// Close failures are only logged, so close never throws.
			mIter.close();
		}
		catch (Throwable e) {
			LOGGER.warn("Failed to close input stream from parsing: {}", e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}
}
