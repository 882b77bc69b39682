package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Resource;

/**
 * <p>A {@link StatementSource} implementation for use with a {@link StatementIterator}.
 * </p>
 *
 *
 */
public final class IteratorStatementSource extends AbstractStatementSource {

	/**
	 * The iterator of statements
	 */
	private final StatementIterator mIter;

	/**
	 * The provenance context
	 */
	private final Resource mContext;

	/**
	 * Create a new {@link IteratorStatementSource} from the statement iterator and context.
	 * @param theIter    the statements
	 * @param theContext the provenance context
	 */
	public IteratorStatementSource(final StatementIterator theIter, final Resource theContext) {
		// The iterator is held as given. close() leaves it open, so the caller stays responsible
		// for closing it.
		mIter = theIter;
		mContext = theContext;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public StatementIterator statements() {
		// Every call returns the same iterator. Once it has been read, later calls see only what
		// remains.
		return mIter;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public long estimatedCount() {
		// -1 marks the count as unknown. The iterator cannot be sized without consuming it.
		return -1;
	}

	/**
	 * @{inheritDoc}
	 *
	 * This implementation does nothing.
	 *
	 */
	@Override
	public void close() {
		// NO-OP
	}
}
