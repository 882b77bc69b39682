package com.selrobex.drasator.graph.impl;

import org.openrdf.model.Resource;

public interface RDFVertexProperty<P extends RDFProperty> extends RDFPropertyElement<P> {

    /**
     * The vertex that contains this property
     */
    Resource vertex();
    /**
     * The Vertex should not be set inside the graph to get the properties.
     * @param theGraph: The graph where the property should exist.
     */
    @Override
    default RDFVertexProperty<P> actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        // Returns this unchanged; theGraph is not used.
        return this;
    }
}
