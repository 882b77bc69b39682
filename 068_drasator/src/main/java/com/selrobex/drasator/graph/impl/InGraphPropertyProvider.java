/*
 * Looks up a single property value of an element in a given RDFGraphImpl by passing the call
 * straight through to DrasatorPrimitives.property.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Property;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.query.QueryEvaluationException;

/**
 * A helper to take advantage of RDFGraph implementation for providing simple
 * property values.
 */
public class InGraphPropertyProvider {

    private final RDFGraphImpl mGraph;

    public InGraphPropertyProvider(RDFGraphImpl theGraph) {
        mGraph = theGraph;
    }

    public Property<IRI, Literal> getProperty(IRI theElement, IRI thePropertyUri) throws QueryEvaluationException, DrasatorException {
        // Query and Drasator exceptions reach the caller unwrapped, unlike the property
        // containers, which wrap query failures in DrasatorException.
        return DrasatorPrimitives.property(this.mGraph, theElement, thePropertyUri);
    }

}
