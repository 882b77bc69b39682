/*
 * Wraps a statement source so statements in the default graph are read in a fixed fallback context
 * instead. streams() builds its single stream from statements(), so both read paths apply the
 * rewrite.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;

public class ContextFallbackStatementSource extends DelegatingStatementSource {

	/**
	 * The context to use in case a statement doesn't have one
	 */
	private final Resource mContext;

	public ContextFallbackStatementSource(StatementSource theStatementSource, Resource theContext) {
		super(theStatementSource);

		Preconditions.checkNotNull(theContext, "Fallback context cannot be null");

		mContext = theContext;
	}

	@Override
	public List<RDFStream> streams() {
		// Passing statements() rather than the delegate's streams means the stream carries the
		// rewritten contexts.
		return ImmutableList.of(RDFStreams.forStatements(statements(), null, estimatedCount()));
	}

	@Override
	public StatementIterator statements() {
		// Each call wraps a fresh delegate iterator, which the caller owns and must close.
		return new ContextFallbackStatementIterator(super.statements(), mContext);
	}

	private static class ContextFallbackStatementIterator implements StatementIterator {

		private final StatementIterator mIter;

		private final Resource mContext;

		ContextFallbackStatementIterator(StatementIterator theIter, Resource theContext) {
			mIter = theIter;
			mContext = theContext;

			Disposables.markCreated(this);
		}

		@Override
		public Namespaces namespaces() {
			return mIter.namespaces();
		}

		@Override
		public Statement next() {
			Statement aStmt = mIter.next();

			// A statement whose context is Values.DEFAULT_GRAPH is rebuilt with the same subject,
			// predicate and object in mContext. Any other statement is returned as is.
			return aStmt.context() != Values.DEFAULT_GRAPH ? aStmt : Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
		}

		@Override
		public boolean hasNext() {
			return mIter.hasNext();
		}

		@Override
		public void close() {
			// Ends the tracking begun in the constructor before closing the delegate.
			Disposables.markReleased(this);
			mIter.close();
		}
	}
}
