package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

/**
 * Base implementation of a property container for an RDF element.
 *
 * todo subclasses should make sure not to load ALL properties from entity cache. Instead, if a property is uncached, it won't
 * todo be found and the value will be retrieved from store
 *
 */
public abstract class InGraphPropertyContainer<P extends RDFProperty> implements MutablePropertyContainer<IRI, Literal, P> {

    /**
     * Every operation goes straight to this graph through DrasatorPrimitives. Nothing is held in
     * memory here.
     */
    protected final RDFPropertyGraph<?, ?, ?, ?> mRDFGraph; // todo Add Entity cache?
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
        DrasatorPrimitives.addProperty(mRDFGraph, mId, theKey, theVal);
        // This is an unchecked cast. The result is a new SimpleRDFProperty holding the given key
        // and value, not read back from the store. Subclasses whose P differs must override this.
        return (P) new SimpleRDFProperty(theKey, theVal);
    }

    @Override
    public void removeProperty(IRI theProperty) throws DrasatorException {
        // Removes every value for the key. The overload below removes only the matching key and
        // value.
        DrasatorPrimitives.removeProperty(mRDFGraph, mId, theProperty);
    }

    @Override
    public void removeProperty(IRI theKey, Literal theValue) throws DrasatorException {
        DrasatorPrimitives.removeProperty(mRDFGraph, mId, theKey, theValue);
    }
}
