package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

/**
 * A mutable property container nested in a rdf graph.
 * <p>
 * Supports methods for adding/removing properties of a specific RDF element but defers
 * retrieving property functionality to extending classes.
 *
 * @param <P> must extend RDFProperty
 */
public abstract class InGraphPropertyContainer<P extends RDFProperty> implements MutablePropertyContainer<IRI, Literal, P> {

    /**
     * Graph that element is contained in. Used to query for or add a value to the property value set of this element
     */
    protected final RDFPropertyGraph<?,?,?,?> mRDFGraph;
    /**
     * The element that this property container belongs to
     */
    protected final Resource mId;

    public InGraphPropertyContainer(Resource theElementId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        mId = theElementId;
        mRDFGraph = theRDFGraph;
    }

    RDFPropertyGraph<?, ?, ?, ?> getGraph() {
        return mRDFGraph;
    }

    @Override
    public P addProperty(IRI theKey, Literal theVal) throws DrasatorException {
        // Writes the property into the graph first. The returned object is built from the
        // arguments, not read back from the graph.
        DrasatorPrimitives.addProperty(mRDFGraph, mId, theKey, theVal);
        // The cast is unchecked, so a P other than SimpleRDFProperty fails only where the caller
        // uses the result. The vertex container overrides this method.
        return (P)new SimpleRDFProperty(theKey, theVal);
    }

    @Override
    public void removeProperty(IRI theProperty) throws DrasatorException {
        DrasatorPrimitives.removeProperty(mRDFGraph, mId, theProperty);
    }

    @Override
    public void removeProperty(IRI theKey, Literal theValue) throws DrasatorException {
        DrasatorPrimitives.removeProperty(mRDFGraph, mId, theKey, theValue);
    }
}
