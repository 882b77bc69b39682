package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of a property container for the RDF vertex
 * @see InGraphPropertyContainer
 *
 * todo potential optimization Cache all vertex properties -- will require caching 2 graph structures (is it worth it?)
 * (each vertex being the source of a directed edge is a cached object with all properties):
 *
 * todo subclasses should make sure not to load ALL properties from entity cache. Instead, if a property is uncached, it won't
 * todo be found and the value will be retrieved from store
 *
 */
public class InGraphRDFVertexPropertyContainer extends InGraphPropertyContainer<RDFVertexProperty<RDFProperty>> {

    public InGraphRDFVertexPropertyContainer(Resource theVertexId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        super(theVertexId, theRDFGraph);
    }

    @Override
    public RDFVertexProperty<RDFProperty> property(IRI theKey) throws DrasatorException {
        try {
            // A QueryExecutionFailure is wrapped in DrasatorException, so callers only deal with
            // the exception the interface declares.
            return DrasatorPrimitives.vertexProperty(mRDFGraph, mId, theKey);
        } catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public RDFVertexProperty<RDFProperty> addProperty(IRI theKey, Literal theVal) throws DrasatorException {
        DrasatorPrimitives.addProperty(mRDFGraph, mId, theKey, theVal);
        // This overrides the base version, whose SimpleRDFProperty cast would not fit this P. The
        // returned vertex property carries a new vertex instance for this id, built after the
        // store write.
        return RDFVertexPropertyImpl.newInstance(RDFVertexImpl.newInstance(mId, mRDFGraph), theKey, theVal);
    }

    @Override
    public Iterator<RDFVertexProperty<RDFProperty>> propertyIterator(Set<IRI> theKeys) throws DrasatorException {
        // The iterator reads lazily from the store; only the requested keys are fetched.
        return DrasatorPrimitives.vertexProperties(mRDFGraph, mId, theKeys);
    }

    @Override
    public Iterator<RDFVertexProperty<RDFProperty>> propertyIterator() throws DrasatorException {
        return DrasatorPrimitives.vertexProperties(mRDFGraph, mId);
    }

}
