/*
 * Forwards every StatementSource method, including those with default bodies, to one wrapped
 * source. Subclasses can then override only the behaviour they change.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;

import java.io.IOException;
import java.util.List;

public class DelegatingStatementSource implements StatementSource {

	private final StatementSource mSource;

	public DelegatingStatementSource(StatementSource theSource) {
		mSource = theSource;
	}

	public StatementSource getSource() {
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

	@Override
	public boolean containsVirtual() {
		return mSource.containsVirtual();
	}

	@Override
	public long estimatedCount() {
		// This is forwarded explicitly so that the wrapped source's estimate is used instead of
		// the interface default of NO_ESTIMATE.
		return mSource.estimatedCount();
	}

	@Override
	public boolean inMemory() {
		// Like containsVirtual, this overrides a default that would otherwise return false.
		return mSource.inMemory();
	}
}
