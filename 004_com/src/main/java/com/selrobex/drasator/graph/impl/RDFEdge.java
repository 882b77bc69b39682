package com.selrobex.drasator.graph.impl;

import com.drasator.stark.IRI;

/**
 * Edge in the RDF property graph.
 *
 * @param <P>  Property type
 * @param <VP> Vertex property type
 */
public interface RDFEdge<P extends RDFProperty, VP extends RDFVertexProperty<P>> extends RDFElement<P> {

    /**
     * Edge direction
     *
     */
    enum Direction {
        /**
         * IN and OUT pick one edge direction, and BOTH matches either.
         */
        IN,
        OUT,
        BOTH
    }

    @Override
    default RDFEdge<P, VP> actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        // Edges return themselves unchanged, whatever graph is passed in.
        return this;
    }

    /**
     * @return the predicate IRI of this edge
     */
    IRI predicateIri();

    RDFVertex<P, VP> source();

    RDFVertex<P, VP> destination();

}
