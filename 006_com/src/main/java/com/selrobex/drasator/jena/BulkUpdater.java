/*
 * Adapts Jena's bulk update calls onto Drasator's Adder and Remover for a fixed context array
 * given at construction. Every add and delete overload funnels into the Iterator form. That form
 * converts each Jena Triple to a Sesame statement, collects them into one graph and hands the
 * graph over in a single call. removeAll and remove call the Remover directly. A checked
 * DrasatorException from either side is rethrown as the unchecked JenaException that Jena's
 * interface allows.
 */
package com.selrobex.drasator.jena;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Remover;
import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.JenaException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;

/**
 * <p>A {@link BulkUpdateHandler} implementation for Jena</p>
 * 
 * 
 */
final class BulkUpdater implements BulkUpdateHandler {

	private final Adder adder;
	private final Remover remover;
	/**
	 * Passed as given to every add, delete and remove call; the constructor stores the caller's
	 * array reference without copying it.
	 */
	private final Resource[] context;

	BulkUpdater(final Adder theAdder, final Remover theRemover, final Resource[] theNamedGraph) {
		adder = theAdder;
		remover = theRemover;
		context = theNamedGraph;
	}

	@Override
	public void add(final Triple[] theTriples) {
		add(Arrays.asList(theTriples));
	}

	@Override
	public void add(final List<Triple> theTriples) {
		add(theTriples.iterator());
	}

	@Override
	public void add(final Iterator<Triple> theTripleIterator) {
		// Triples are buffered into one graph so the adder is called once per batch rather than
		// once per triple; an empty iterator still produces one call with an empty graph.
		Graph aGraph = Graphs.newGraph();

		while (theTripleIterator.hasNext()) {
			// Conversion throws IllegalArgumentException for a subject that is neither a URI nor a
			// blank node, before anything reaches the adder.
			aGraph.add(JenaSesameUtils.statement(theTripleIterator.next()));
		}

        try {
            adder.graph(aGraph, context);
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	@Override
	public void add(final com.hp.hpl.jena.graph.Graph theGraph, final boolean theReify) {
		// Reify is ignored
		add(theGraph.find(null, null, null));
	}

	@Override
	public void add(final com.hp.hpl.jena.graph.Graph theGraph) {
		add(theGraph, false);
	}

	@Override
	public void delete(final Triple[] theTriples) {
		delete(Arrays.asList(theTriples));
	}

	@Override
	public void delete(final List<Triple> theTriples) {
		delete(theTriples.iterator());
	}

	@Override
	public void delete(final Iterator<Triple> theTripleIterator) {
		Graph aGraph = Graphs.newGraph();

		while (theTripleIterator.hasNext()) {
			aGraph.add(JenaSesameUtils.statement(theTripleIterator.next()));
		}

        try {
            // As with add, the whole graph is removed in one call, scoped to the stored contexts.
            remover.graph(aGraph, context);
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	@Override
	public void delete(final com.hp.hpl.jena.graph.Graph theGraph) {
		delete(theGraph, false);
	}

	@Override
	public void delete(final com.hp.hpl.jena.graph.Graph theGraph, final boolean theReify) {
		// theReify is unused; every triple found in the graph is deleted, mirroring the add side.
		delete(theGraph.find(null, null, null));
	}

	@Override
	public void removeAll() {
        try {
            // The context array is not passed here; whatever all() clears is decided by the
            // remover alone.
            remover.all();
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }

	@Override
	public void remove(final Node theSubj, final Node thePred, final Node theObj) {
        try {
            // Jena ANY, NULL or null positions are sent as null; a subject that is not a URI or
            // blank node makes resource() throw IllegalArgumentException, which is not wrapped.
            remover.statements(JenaSesameUtils.isAnyOrNull(theSubj) ? null : JenaSesameUtils.resource(theSubj),
                               JenaSesameUtils.isAnyOrNull(thePred) ? null : JenaSesameUtils.uri(thePred),
                               JenaSesameUtils.isAnyOrNull(theObj) ? null : JenaSesameUtils.value(theObj),
                               context);
        } catch (DrasatorException e) {
            throw new JenaException(e);
        }
    }
}
