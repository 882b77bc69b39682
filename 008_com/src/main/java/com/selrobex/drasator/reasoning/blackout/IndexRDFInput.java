/*
 * Serves Pellet's RDF input lookups from a Drasator index reader. Every contains and find call
 * runs Indexes.statements over the reader, restricted to one fixed array of graph ids chosen at
 * construction. Iterators returned by find stay open until the caller passes them to close.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of a Pellet RDF Input that is backed by a Drasator {@link IndexReader}.</p>
 *
 */
final class IndexRDFInput extends AbstractRDFInput<IndexReader, Statement, Value, Resource, IRI, CloseableIterator<Statement>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexRDFInput.class);

	private static final StarkRDFFactory FACTORY = StarkRDFFactory.INSTANCE;

	private final long[] mGraphs;

	IndexRDFInput(final IndexReader theReader) {
		this(theReader, null);
	}

	IndexRDFInput(final IndexReader theReader, final long[] theGraphs) {
		super(FACTORY, theReader);

		// A null or empty graph array is replaced by the one-element array {-1}, so every lookup
		// receives a non-empty graph array.
		mGraphs = theGraphs == null || theGraphs.length == 0 ? new long[]{-1} : theGraphs;
	}

	@Override
	public void close(final CloseableIterator<Statement> i) {
		i.close();
	}

	/**
	 * Reports the reader's estimated size rather than an exact count, narrowed from long by the
	 * int cast.
	 */
	public int size() {
		return (int)graph.estimatedSize();
	}

	@Override
	public boolean contains(final Resource s, final IRI p, final Value o) {
		Preconditions.checkNotNull(s);
		Preconditions.checkNotNull(p);
		Preconditions.checkNotNull(o);

		// try-with-resources closes the scan as soon as the first match has been tested for.
		try (CloseableIterator<Statement> i = Indexes.statements(graph, s, p, o, mGraphs)) {
			return i.hasNext();
		}
	}

	@Override
	public CloseableIterator<Statement> find(final Resource s, final IRI p, final Value o) {
		// The caller owns the returned iterator and must close it, for example through close(i).
		return Indexes.statements(graph, s, p, o, mGraphs);
	}

}
