/*
 * Wraps a source so that every statement it yields carries one fixed context, and reports that
 * context as its own. The context is applied lazily as each statement is read.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;

import java.util.List;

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
		// The stream is built from the overridden statements() rather than the delegate's streams,
		// so readers of the stream also see the replaced context.
		return ImmutableList.of(RDFStreams.forStatements(statements(), getContext()));
	}

	@Override
	public StatementIterator statements() {
		final StatementIterator aIter = super.statements();

		return new AbstractStatementIterator() {
			@Override
			public Statement next() {
				// The delegate's statement is rebuilt with mContext, replacing whatever context it
				// carried.
				return Statements.APPLY_CONTEXT.apply(aIter.next(), mContext);
			}

			@Override
			public boolean hasNext() {
				return aIter.hasNext();
			}

			@Override
			public void close() {
				// The wrapper is marked released before the delegate iterator is closed.
				Disposables.markReleased(this);
				aIter.close();
			}
		};
	}

}
