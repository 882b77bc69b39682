/*
 * Adapts a Drasator index reader to Pellet's RDF input interface, so statements are read straight
 * from the index. Both lookups go through Indexes.statements, limited to the graph identifiers
 * given at construction. Values are built with one shared Sesame factory over the Drasator value
 * factory.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.clarkparsia.pellet.sesame.SesameRDFFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.google.common.base.Preconditions;

import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>RDFInput backed by a Drasator index</p>
 *
 */
final class IndexRDFInput extends AbstractRDFInput<IndexReader, Statement, Value, org.openrdf.model.Resource, URI, Iterator<Statement>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexRDFInput.class);

    private static final SesameRDFFactory FACTORY = new SesameRDFFactory(DrasatorValueFactory.instance());

    private final long[] mGraphs;

    IndexRDFInput(IndexReader theReader) {
        // With no graphs given, a one-element array holding -1 is used as the graph filter.
        this(theReader, new long[] {-1L});
    }

    IndexRDFInput(IndexReader theReader, long[] theGraphs) {
        super(FACTORY, theReader);

        // The array is stored as passed, so later changes the caller makes to it affect lookups.
        mGraphs = theGraphs;
    }

    @Override
    public void close(Iterator<Statement> i) {

    }

    @Override
    public int size() {
        return (int) graph.size();
    }

    @Override
    public boolean contains(org.openrdf.model.Resource subj, URI pred, Value obj) {
        Preconditions.checkNotNull(subj);
        Preconditions.checkNotNull(pred);
        Preconditions.checkNotNull(obj);
        // Membership is tested by running the same graph-limited lookup and checking for a first
        // match.
        return Indexes.statements(graph, subj, pred, obj, mGraphs).hasNext();
    }

    @Override
    public Iterator<Statement> find(org.openrdf.model.Resource subj, URI pred, Value obj) {
        // Unlike contains, this method does no null checks and passes each component straight to
        // the index lookup.
        return Indexes.statements(graph, subj, pred, obj, mGraphs);
    }
}
