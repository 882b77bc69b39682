/*
 * Adapts a list of RDF streams into one Guava-backed statement iterator that delegates to a single
 * iteration over them, turning any failure during iteration into an UncheckedIOException.
 * Construction registers the instance with Disposables and close releases it, so each iterator
 * should be closed once.
 */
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
 * <p>A {@link StatementIterator} over the {@link RDFStream stream} of statements.
 * </p>
 *
 *
 */
public final class StreamStatementIterator extends AbstractIterator<Statement> implements StatementIterator {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementIterator.class);

	/**
	 * The statement iterator over the parsed streams
	 */
	private final StatementIterator mIter;

	public StreamStatementIterator(final RDFStream theStream) {
		// A single stream becomes a one-element list, so both constructors build the iteration the
		// same way.
		this(ImmutableList.of(theStream));
	}

	public StreamStatementIterator(final List<RDFStream> theStreams) {
		// All the given streams are read through one iteration, without a cancellation check.
		mIter = RDFStreamProcessor.iteration(theStreams);
		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		try {
			return mIter.namespaces();
		} catch (Throwable e) {
			LOGGER.warn("Error getting namespaces", e);

			// A failed namespace lookup is logged, and an empty set is returned rather than an
			// exception.
			return ImmutableNamespaces.empty();
		}
	}

	@Override
	protected Statement computeNext() {
		try {
		return (mIter.hasNext()) ? mIter.next() : endOfData();
		} catch (Throwable e) {
			// Runtime exceptions and errors are rethrown unchanged; any checked Throwable is
			// wrapped first in IOException, then in UncheckedIOException.
			Throwables.propagateIfPossible(e, UncheckedIOException.class);

			throw new UncheckedIOException(new IOException(e));
		}
	}

	@Override
	public void close() {
		// The release is recorded before closing the delegate, so a close that fails is still
		// counted as released and is only logged.
		Disposables.markReleased(this);

		try {
			mIter.close();
		} catch (Throwable e) {
			LOGGER.warn("Failed to close input stream from parsing: {}", e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}
}
