package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;

public interface RDFVertex<P extends RDFProperty, VP extends RDFVertexProperty<P>> extends RDFElement<VP>  {

    /**
     * Label the two-argument RDFVertexImpl constructor gives a vertex when none is supplied.
     */
    String DEFAULT_LABEL = "vertex";

    Iterator<? extends RDFEdge<P, VP>> edges(RDFEdge.Direction theDirection);

    /**
     * Takes any number of labels through varargs; what an empty list matches is left to the
     * implementation.
     */
    Iterator<? extends RDFEdge<P, VP>> edgesByLabel(RDFEdge.Direction theDirection, String... theLabel);

    <D extends RDFVertex<P, VP>> RDFEdge<P, VP> addEdge(D theDest, String theLabel) throws DrasatorException;

    /**
     * Return a iterator for the given property keys
     */
    @Override
    Iterator<VP> propertyIterator(Set<IRI> theKeys) throws DrasatorException;

    /**
     * Return a iterator for the all the properties
     */
    @Override
    Iterator<VP> propertyIterator() throws DrasatorException;

    @Override
    String getLabel();

    /**
     * The vertex doesn't need to be resolved inside the graph space
     * @param theGraph: The graph where the element should exist.
     */
    @Override
    default RDFVertex<P, VP> actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        // Returns this same instance; theGraph is never consulted, so a vertex is usable as-is in
        // any graph.
        return this;
    }
}
