package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;

import java.io.IOException;

import org.openrdf.model.Resource;

/**
 * An implementation of a StatementSource based on an existing iteration of statements.
 *
 */
public final class IterationStatementSource implements StatementSource {
	/**
	 * The wrapped statement iteration
	 */
	private final StatementIteration mIter;
	/**
	 * The context of the statements
	 */
	private final Resource mContext;

	/**
	 * Create a IterationStatementSource
	 * @param theIter The statement iteration
	 * @param theContext The context of the statements
	 */
	public IterationStatementSource(final StatementIteration theIter, final Resource theContext) throws IOException {
		mIter = theIter;
		mContext = theContext;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public StatementIteration<Exception> iteration() throws IOException {
		// The same wrapped iteration is returned on every call, so a second caller sees only what
		// earlier callers left unconsumed.
		return mIter;
	}

	/**
	 * The wrapped iteration is not closed here; whoever created it remains responsible for closing
	 * it.
	 */
	@Override
	public void close() throws IOException {
	}
}
