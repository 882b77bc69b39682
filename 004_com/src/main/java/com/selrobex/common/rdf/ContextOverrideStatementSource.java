/*
 * Wraps a source so every statement it yields is rebuilt in one fixed context, whatever its
 * original context was, and getContext() reports that same context. statements() wraps the
 * delegate's iterator as it is read, and streams() exposes that iterator as a single RDF stream
 * tagged with the same context.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;

/**
 * <p>A specific type of {@link StatementSource} which will override the context resource of
 * statements received from the {@link #statements()} method.
 * </p>
 */
public class ContextOverrideStatementSource extends DelegatingStatementSource {
	private final Resource mContext;

	ContextOverrideStatementSource(StatementSource theStatementSource, Resource theContext) {
		super(theStatementSource);
		mContext = theContext;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public List<RDFStream> streams() {
		return ImmutableList.of(RDFStreams.forStatements(statements(), getContext()));
	}

	@Override
	public StatementIterator statements() {
		final StatementIterator aIter = super.statements();

		return new AbstractStatementIterator() {
			@Override
            public Statement next() {
				Statement aStmt = aIter.next();

				// Rebuilt even when already in mContext: a statement in graph g comes out as the
				// same triple in mContext.
				return Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
			}

			@Override
            public boolean hasNext() {
				return aIter.hasNext();
			}

			@Override
            public void close() {
				Disposables.markReleased(this);
				aIter.close();
			}
		};
	}
}
