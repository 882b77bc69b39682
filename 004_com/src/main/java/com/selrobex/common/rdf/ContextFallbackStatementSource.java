/*
 * Wraps a source so that statements in the default graph are re-emitted in a fixed fallback
 * context, while statements in any other context pass through unchanged. statements() wraps the
 * delegate's iterator as it is read, and streams() builds one RDF stream from that wrapped
 * iterator, so both views agree.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;

/**
 * <p>A specific type of {@link StatementSource} which will use its own context attribute as a fallback when
 * encountering a statement in the underlying {@link StatementSource} that does not specify a
 * context resource.
 * </p>
 */
public class ContextFallbackStatementSource extends DelegatingStatementSource {

	private final Resource mContext;

	public ContextFallbackStatementSource(StatementSource theStatementSource, Resource theContext) {
		super(theStatementSource);

		// Rejecting null here means next() never builds a statement with a null context.
		Preconditions.checkNotNull(theContext, "Fallback context cannot be null");

		mContext = theContext;
	}

	@Override
	public List<RDFStream> streams() {
		// The stream is given a null context because each statement already carries its own.
		return ImmutableList.of(RDFStreams.forStatements(statements(), null));
	}

	@Override
	public StatementIterator statements() {
		return new ContextFallbackStatementIterator(super.statements(), mContext);
	}

	private static class ContextFallbackStatementIterator extends AbstractStatementIterator {
		private final StatementIterator mIter;
		private final Resource mContext;

		ContextFallbackStatementIterator(StatementIterator theIter, Resource theContext) {
			mIter = theIter;
			mContext = theContext;
		}

		@Override
		public Namespaces namespaces() {
			return mIter.namespaces();
		}

		@Override
		public Statement next() {
			Statement aStmt = mIter.next();

			// Compared by identity: a triple in Values.DEFAULT_GRAPH becomes a quad in mContext,
			// and any other statement is returned as is.
			return aStmt.context() != Values.DEFAULT_GRAPH ? aStmt : Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
		}

		@Override
		public boolean hasNext() {
			return mIter.hasNext();
		}

		@Override
		public void close() {
			// Marked released before the delegate closes, so the release is recorded even if the
			// inner close throws.
			Disposables.markReleased(this);

			mIter.close();
		}
	}
}
