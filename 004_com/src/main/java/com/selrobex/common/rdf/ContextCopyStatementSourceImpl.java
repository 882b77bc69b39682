/*
 * Emits the wrapped source's statements with every context replaced by the target context, and
 * stores a source context that is only returned here.
 */
package com.selrobex.common.rdf;

import com.drasator.stark.Resource;

class ContextCopyStatementSourceImpl extends ContextOverrideStatementSource implements ContextCopyStatementSource {

	private final Resource mSourceContext;

	ContextCopyStatementSourceImpl(final StatementSource theStatementSource, final Resource theSourceContext, final Resource theContext) {
		super(theStatementSource, theContext);
		mSourceContext = theSourceContext;
	}

	@Override
	public Resource getSourceContext() {
		return mSourceContext;
	}
}
