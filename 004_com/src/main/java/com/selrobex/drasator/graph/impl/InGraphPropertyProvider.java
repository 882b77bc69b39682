package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Property;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.QueryExecutionFailure;

/**
 * Default Simple Property provider accesses a Drasator database to load property from an RDF element.
 *
 */
public class InGraphPropertyProvider {

    private final RDFGraphImpl mGraph;

    public InGraphPropertyProvider(RDFGraphImpl theGraph) {
        mGraph = theGraph;
    }

    /**
     * Returns SIMPLE property for a RDF element (edge, node or graph itself) from a Drasator database.
     *
     * @param theElement     element whose property to get from the Drasator database
     * @param thePropertyUri property IRI
     * @return property for an element
     */
    public Property<IRI, Literal> getProperty(IRI theElement, IRI thePropertyUri) throws QueryExecutionFailure, DrasatorException {
        // Each call reads from the store through DrasatorPrimitives. This class keeps no cache
        // between calls.
        return DrasatorPrimitives.property(mGraph, theElement, thePropertyUri);
    }

}
