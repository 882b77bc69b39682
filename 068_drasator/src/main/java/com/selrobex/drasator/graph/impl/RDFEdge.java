package com.selrobex.drasator.graph.impl;

import org.openrdf.model.IRI;

/**
 * Basic property graph interface for the definition of an Edge
 *
 * @param <P> must extend RDFProperty
 * @param <VP> must extend RDFVertexProperty
 */
public interface RDFEdge<P extends RDFProperty, VP extends RDFVertexProperty<P>> extends RDFElement<P> {

    enum Direction {
        IN,
        OUT,
        BOTH
    }

    IRI predicateIri();

    RDFVertex<P, VP> source();

    RDFVertex<P, VP> destination();

    @Override
    default RDFEdge<P, VP> actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        // By default the given graph is ignored and this edge is returned as is.
        return this;
    }
}
