package com.selrobex.common.rdf;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;

import java.io.IOException;
import java.util.List;

/**
 * <p>Provides support for a wrapping one {@link StatementSource} with other</p>
 */
public class DelegatingStatementSource implements StatementSource {

	/**
	 * The underlying {@link StatementSource} to which all calls are delegated
	 */
	private final StatementSource mSource;

	/**
	 * Every call is forwarded, including close(), so this wrapper takes ownership of theSource.
	 */
	public DelegatingStatementSource(StatementSource theSource) {
		mSource = theSource;
	}

	/**
	 * Lets subclasses reach the wrapped source without going through the overridden methods.
	 */
	protected StatementSource getSource() {
		return mSource;
	}

	@Override
	public StatementIterator statements() {
		return mSource.statements();
	}

	@Override
	public List<RDFStream> streams() {
		return mSource.streams();
	}

	@Override
	public Resource getContext() {
		return mSource.getContext();
	}

	@Override
	public void close() throws IOException {
		mSource.close();
	}
}
