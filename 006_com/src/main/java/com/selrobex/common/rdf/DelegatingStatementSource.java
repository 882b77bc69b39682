package com.selrobex.common.rdf;

import java.io.IOException;

import org.openrdf.model.Resource;

/**
 * Provide basic delegation for implementations of {@link StatementSource}
 *
 */
public class DelegatingStatementSource implements StatementSource {

	/**
	 * The source
	 */
	private final StatementSource mSource;

	/**
	 * Create a new DelegatingModelSource with the given delegate
	 *
	 * @param theSource
	 */
	public DelegatingStatementSource(final StatementSource theSource) {
		mSource = theSource;
	}

	/**
	 * Return the source
	 *
	 * @return
	 */
	protected StatementSource getSource() {
		return mSource;
	}

	/**
	 * The iterator of the underlying source
	 *
	 * @param <E>
	 * @return
	 */
	@Override
	public <E extends Exception> StatementIteration<E> iteration() throws IOException {
		return mSource.iteration();
	}

	/**
	 * Return the context of the underlying source
	 *
	 * @return
	 */
	@Override
	public Resource getContext() {
		return mSource.getContext();
	}

	/**
	 * Close the underlying source
	 *
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		mSource.close();
	}
}
