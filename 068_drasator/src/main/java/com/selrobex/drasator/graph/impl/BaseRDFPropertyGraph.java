package com.selrobex.drasator.graph.impl;

/**
 * Base interface for RDFPropertyGraphs over the basic RDF property, vertex and edge types
 */
public interface BaseRDFPropertyGraph  extends RDFPropertyGraph<RDFProperty, RDFVertexProperty<RDFProperty>,
                                                                RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>,
                                                                RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> {

    /**
     * Narrows the return type so the meta graph uses the same basic property, vertex and edge
     * types.
     */
    @Override
    BaseRDFPropertyGraph getMetaGraph();
}
