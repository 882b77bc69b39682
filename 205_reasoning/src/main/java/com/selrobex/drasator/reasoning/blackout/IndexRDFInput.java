/*
 * Adapts an IndexReader to Blackout's RDF input, so statement lookups run against the index. Each
 * lookup is restricted to the context ids held in mGraphs, and values are built with a Sesame
 * factory over DrasatorValueFactory.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.clarkparsia.pellet.sesame.SesameRDFFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.google.common.base.Preconditions;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Simple RDFInput interface for blackout which works on an {@link IndexReader}.</p>
 * 
 */
final class IndexRDFInput extends AbstractRDFInput<IndexReader, Statement, Value, Resource, URI, Iterator<Statement>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexRDFInput.class);

	private static final SesameRDFFactory FACTORY = new SesameRDFFactory(DrasatorValueFactory.instance());

	private final long[] mGraphs;

	IndexRDFInput(final IndexReader theReader) {
		this(theReader, new long[] { -1L });
	}

	IndexRDFInput(final IndexReader theReader, long[] theCtxs) {
		super(FACTORY, theReader);

		// The caller's array is kept as is, so later changes to it change which contexts are
		// searched.
		mGraphs = theCtxs;
	}

	/**
	 * Returned iterators are not closed or released here.
	 */
	public void close(final Iterator<Statement> theIterator) {
		// do nothing
	}

	public int size() {
		// The narrowing cast keeps only the low 32 bits, so counts above Integer.MAX_VALUE come
		// out wrong or negative.
		return (int) graph.size();
	}

	@Override
	public boolean contains(final Resource theSubj, final URI thePred, final Value theObj) {
		// Unlike find, contains rejects a null subject, predicate or object with a
		// NullPointerException.
		Preconditions.checkNotNull(theSubj);
		Preconditions.checkNotNull(thePred);
		Preconditions.checkNotNull(theObj);

		// Returns true once the lookup yields one statement; only the first match is fetched.
		return Indexes.statements(graph, theSubj, thePred, theObj, mGraphs).hasNext();
	}

	@Override
	public Iterator<Statement> find(final Resource theSubj, final URI thePred, final Value theObj) {
		// Nulls are passed on to Indexes.statements unchecked.
		return Indexes.statements(graph, theSubj, thePred, theObj, mGraphs);
	}
}
