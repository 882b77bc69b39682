package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Resource;

import java.util.List;

/**
 * An abstract base class that may be used to add utlity methods to existing {@link StatementSource} implementations.
 */
public abstract class AbstractStatementSource implements StatementSource {

	@Override
	public Resource getContext() {
		// Null means this source carries no context; subclasses with a graph override this.
		return null;
	}

	@Override
	public void close() {

	}

	@Override
	public List<RDFStream> streams() {
		// Wraps statements() as one stream, so each streams() call asks the subclass for another
		// iterator.
		return ImmutableList.of(RDFStreams.forStatements(statements(), getContext()));
	}
}
