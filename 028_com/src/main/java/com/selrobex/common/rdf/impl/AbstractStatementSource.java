package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Resource;

import java.util.List;

/**
 * <p>Abstract base class implementation of the {@link StatementSource} interface.
 * </p>
 *
 *
 */
public abstract class AbstractStatementSource implements StatementSource {

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Resource getContext() {
		// Null means the statements carry no context. Subclasses that have one override this.
		return null;
	}

	/**
	 * @{inheritDoc}
	 *
	 * This implementation does nothing.
	 *
	 */
	@Override
	public void close() {
		// do nothing
	}

	@Override
	public List<RDFStream> streams() {
		// Builds a single stream from statements(), getContext() and estimatedCount().
		// statements() is called again on every call, so a subclass that returns one shared
		// iterator gives every stream that same iterator.
		return ImmutableList.of(RDFStreams.forStatements(statements(), getContext(), estimatedCount()));
	}
}
