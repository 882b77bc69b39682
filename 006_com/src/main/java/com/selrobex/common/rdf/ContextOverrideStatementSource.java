package com.selrobex.common.rdf;

import org.openrdf.model.Resource;

/**
 * Override the context on statement obtained from the delegate source
 *
 */
final class ContextOverrideStatementSource extends DelegatingStatementSource {

	/**
	 * The context to use
	 */
	private final Resource mContext;

	/**
	 * Create a new ContextOverrideStatementSource, using the context for all statements in the source
	 *
	 * @param theStatementSource
	 * @param theContext
	 */
	public ContextOverrideStatementSource(final StatementSource theStatementSource, final Resource theContext) {
		super(theStatementSource);

		mContext = theContext;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}
}
