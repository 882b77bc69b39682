/*
 * Adapts Jena's bulk add and delete calls onto a Drasator Adder and Remover. Graph-level adds and
 * deletes, and pattern removals, pass along the context array fixed at construction. The array and
 * list overloads funnel into the iterator overloads. Those convert every triple to a Sesame
 * statement, gather them in one graph and hand that graph over in a single call. The Jena-graph
 * overloads enumerate all of the source graph's triples and feed that same path, and checked
 * DrasatorException failures surface as unchecked JenaException.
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
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

final class BulkUpdater implements BulkUpdateHandler {
	/**
	 * Our adder object
	 */
	private final Adder adder;

	/**
	 * Our remover object
	 */
	private final Remover remover;
	
	/**
	 * The named graph we're updating
	 */
	private final Resource[] context;

    /**
     * The context array is kept by reference as given and passed unchanged to the adder and
     * remover.
     */
    BulkUpdater(final Adder theAdder, final Remover theRemover, final Resource[] theNamedGraph) {
        adder = theAdder;
        remover = theRemover;
        context = theNamedGraph;
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final Triple[] theTriples) {
		add(Arrays.asList(theTriples));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final List<Triple> theTriples) {
		add(theTriples.iterator());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final Iterator<Triple> theTripleIterator) {
		// A fresh graph is made for each call, and the whole iterator is drained and converted
		// before the adder is called, so a conversion failure partway through adds nothing.
		Graph aGraph = Graphs.newGraph(new Statement[0]);

		while (theTripleIterator.hasNext()) {
			aGraph.add(JenaSesameUtils.statement(theTripleIterator.next()));
		}

		try {
			adder.graph(aGraph, context);
		}
		catch (DrasatorException e) {
			// BulkUpdateHandler declares no checked exceptions, so Drasator failures are rethrown
			// unchecked.
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final com.hp.hpl.jena.graph.Graph theGraph, final boolean theReify) {
		// Matching on three nulls returns every triple in the source graph; the reify flag is not
		// consulted.
		ExtendedIterator<Triple> aIter = theGraph.find(null, null, null);
		try {
			add(aIter);
		}
		finally {
			// Closed in finally so the iterator is released even when the add throws.
			aIter.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(final com.hp.hpl.jena.graph.Graph theGraph) {
		add(theGraph, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final Triple[] theTriples) {
		delete(Arrays.asList(theTriples));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final List<Triple> theTriples) {
		delete(theTriples.iterator());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final Iterator<Triple> theTripleIterator) {
		// As in add, all triples are converted before the remover sees any, and the remover
		// receives them as one graph.
		Graph aGraph = Graphs.newGraph(new Statement[0]);

		while (theTripleIterator.hasNext()) {
			aGraph.add(JenaSesameUtils.statement(theTripleIterator.next()));
		}

		try {
			remover.graph(aGraph, context);
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final com.hp.hpl.jena.graph.Graph theGraph) {
		delete(theGraph, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final com.hp.hpl.jena.graph.Graph theGraph, final boolean theReify) {
		ExtendedIterator<Triple> aIter = theGraph.find(null, null, null);
		try {
			delete(aIter);
		}
		finally {
			aIter.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAll() {
		try {
			// Unlike the other removals, no context array is passed here.
			remover.all();
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(final Node theSubj, final Node thePred, final Node theObj) {
		try {
			// Each null, ANY or NULL node becomes a null argument; for example remove(s, ANY, o)
			// calls statements(resource(s), null, value(o), context).
			remover.statements(/* Subject */
					JenaSesameUtils.isAnyOrNull(theSubj) ? null : JenaSesameUtils.resource(theSubj),
							/* Predicate */
							JenaSesameUtils.isAnyOrNull(thePred) ? null : JenaSesameUtils.uri(thePred),
									/* Object */
									JenaSesameUtils.isAnyOrNull(theObj) ? null : JenaSesameUtils.value(theObj),
											context);
		}
		catch (DrasatorException e) {
			throw new JenaException(e);
		}
	}
}
