package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;

import java.io.IOException;

import org.openrdf.model.Resource;

/**
 * Base implementation of a {@link StatementSource}.  Provides default implementations of the methods.
 *
 */
public abstract class AbstractStatementSource implements StatementSource {
	/**
	 * Null means no context is given; subclasses that have a context override this.
	 */
	@Override
	public Resource getContext() {
		return null;
	}

	@Override
	public void close() throws IOException {

	}
}
