/*
 * Wraps another statement source and lets through only the statements the predicate accepts, on
 * both ways of reading it. statements() filters the delegate's iterator lazily and ties closing to
 * that iterator. streams() wraps each delegate stream so that parsed statements pass through a
 * handler that drops rejected ones. Context, stream metadata and namespace events are forwarded
 * unchanged. Equality and hashing combine the predicate with the delegate source.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * <p>StatementSource that filtered statements from an underlying statement source.</p>
 *
 */
public class FilteredStatementSource extends DelegatingStatementSource {

	/**
	 * The filter
	 */
	protected final Predicate<Statement> mFilter;

	/**
	 * Constructor
	 *
	 * @param theSource the underlying source
	 * @param theStmtSrcFilter the filter
	 */
	public FilteredStatementSource(StatementSource theSource, Predicate<Statement> theStmtSrcFilter) {
		super(theSource);

		mFilter = theStmtSrcFilter;
	}

	@Override
	public StatementIterator statements()  {
		// The delegate iterator is kept in a local so its close method can be handed to the
		// filtered wrapper; closing the result closes it, and the result reports empty namespaces
		// because this create overload supplies none.
		final StatementIterator aIter = super.statements();
		return StatementIterators.create(CloseableIterator.toCloseable(Iterators.filter(aIter, mFilter::test), aIter::close));
	}

	@Override
	public Resource getContext() {
		return getSource().getContext();
	}

	@Override
	public List<RDFStream> streams() {
		ImmutableList.Builder<RDFStream> aBuilder = ImmutableList.builder();
		for (RDFStream aStream : super.streams()) {
			// Each stream is wrapped rather than parsed here, so filtering happens only when a
			// caller parses it; the list keeps the delegate's order and length.
			aBuilder.add(new FilteredRDFStream(aStream, mFilter));
		}
		return aBuilder.build();
	}

	@Override
	public int hashCode() {
		// Predicates without their own equals, such as lambdas, compare by identity, so two
		// filters with the same logic but separate lambda instances are not equal.
		return Objects.hash(mFilter,getSource());
	}

	@Override
	public boolean equals(Object theOther) {
		if (theOther instanceof FilteredStatementSource) {
			FilteredStatementSource aFilteredStmtSrc = (FilteredStatementSource) theOther;
			return Objects.equals(aFilteredStmtSrc.mFilter, mFilter) &&
				   Objects.equals(aFilteredStmtSrc.getSource(), getSource());
		}
		return false;
	}

	private static final class FilteredRDFStream implements RDFStream {
		private final RDFStream mStream;
		private final Predicate<Statement> mFilter;

		public FilteredRDFStream(RDFStream theStream, Predicate<Statement> theFilter) {
			mStream = theStream;
			mFilter = theFilter;
		}

		@Override
		public long bytesRead() {
			return mStream.bytesRead();
		}

		@Override
		public void parse(RDFHandler theHandler) throws IOException, InvalidRDF, RDFHandlerException {
			mStream.parse(new FilteredRDFHandler(theHandler, mFilter));
		}

		@Override
		public Resource getContext() {
			return mStream.getContext();
		}

		@Override
		public boolean hasContext() {
			return mStream.hasContext();
		}

		@Override
		public String getName() {
			return mStream.getName();
		}

		@Override
		public long length() {
			return mStream.length();
		}

		/**
		 * The estimate comes from the unfiltered stream, so statements the filter will reject are
		 * still counted.
		 */
		@Override
		public long estimatedCount() {
			return mStream.estimatedCount();
		}

		@Override
		public void close() throws IOException {
			mStream.close();
		}
	}

	private static final class FilteredRDFHandler implements RDFHandler {
		private final RDFHandler mHandler;
		private final Predicate<Statement> mFilter;

		public FilteredRDFHandler(RDFHandler theHandler, Predicate<Statement> theFilter) {
			mHandler = theHandler;
			mFilter = theFilter;
		}

		@Override
		public void end() throws RDFHandlerException {
			mHandler.end();
		}

		@Override
		public void start() throws RDFHandlerException {
			mHandler.start();
		}

		@Override
		public void namespace(@Nonnull String thePrefix, @Nonnull String theURI) throws RDFHandlerException {
			mHandler.namespace(thePrefix, theURI);
		}

		@Override
		public void handle(@Nonnull Statement theStmt) throws RDFHandlerException {
			// Rejected statements are dropped silently, while start, end and namespace events
			// always reach the wrapped handler, so prefixes are still written even when no
			// statement passes.
			if (mFilter.test(theStmt)) {
				mHandler.handle(theStmt);
			}
		}


	}
}
