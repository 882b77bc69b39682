/*
 * Declares the vertex side of the RDF-backed property graph: edge lookup by direction and optional
 * labels, creating an edge to a destination vertex, iterating properties by key or in full, and
 * reading the label.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.Set;

public interface RDFVertex<P extends RDFProperty, VP extends RDFVertexProperty<P>> extends RDFElement<VP> {
	/**
	 * Label given to a vertex when none is supplied, as RDFVertexImpl's two-argument constructor
	 * does.
	 */
	String DEFAULT_LABEL = "vertex";

	Iterator<? extends RDFEdge<P, VP>> edges(final RDFEdge.Direction theDirection);
	Iterator<? extends RDFEdge<P, VP>> edgesByLabel(final RDFEdge.Direction theDirection, final String... theLabels);

	<D extends RDFVertex<P, VP>> RDFEdge<P, VP> addEdge(final D theDest, final String theLabel) throws DrasatorException;

	Iterator<VP> propertyIterator(final Set<IRI> theKeys) throws DrasatorException;

	Iterator<VP> propertyIterator() throws DrasatorException;

	/**
	 * The default ignores theGraph and returns this same vertex.
	 */
	default RDFVertex<P, VP> actualize(final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		return this;
	}

	String getLabel();
}
