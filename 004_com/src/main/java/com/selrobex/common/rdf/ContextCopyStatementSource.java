package com.selrobex.common.rdf;

import com.drasator.stark.Resource;

/**
 * <p>A specific type of {@link StatementSource} which makes a copy of each statement based on the
 * context (context resource) of statements encountered. The copy is made to another context resource.
 * </p>
 */
public interface ContextCopyStatementSource extends StatementSource{

	/**
	 * The context whose statements are copied.
	 */
	public Resource getSourceContext();

	/**
	 * By default the target is the source's own context.
	 */
	public default Resource getTargetContext() {
		return getContext();
	}
}
