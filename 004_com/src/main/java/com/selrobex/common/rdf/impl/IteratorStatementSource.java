/*
 * Exposes one already open statement iterator as a source with a fixed context; statements()
 * returns that same iterator on every call, and close leaves it open.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Resource;

/**
 * Wraps a StatementIterator as a StmtIterSource
 */
public final class IteratorStatementSource extends AbstractStatementSource {

	private final StatementIterator mIter;
	private final Resource mContext;


	public IteratorStatementSource(final StatementIterator theIter, final Resource theContext) {
		mIter = theIter;
		mContext = theContext;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public StatementIterator statements() {
		return mIter;
	}

	@Override
	public void close() {
		// does nothing
	}
}
