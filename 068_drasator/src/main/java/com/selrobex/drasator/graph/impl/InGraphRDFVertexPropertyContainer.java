/*
 * Property container for one vertex, identified by its resource. Its reads and writes go through
 * DrasatorPrimitives against the owning graph, and its results come back as vertex properties
 * bound to that vertex.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.QueryEvaluationException;

public class InGraphRDFVertexPropertyContainer extends InGraphPropertyContainer<RDFVertexProperty<RDFProperty>> {

    public InGraphRDFVertexPropertyContainer(Resource theVertexId,  RDFPropertyGraph<?,?,?,?> theRDFGraph) {
        super(theVertexId, theRDFGraph);
    }

    @Override
    public RDFVertexProperty<RDFProperty> property(IRI theKey) throws DrasatorException {
        try {
            // Wraps query failures in DrasatorException, the only checked type the interface method
            // declares.
            return DrasatorPrimitives.vertexProperty(mRDFGraph, mId, theKey);
        }
        catch (QueryEvaluationException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public RDFVertexProperty<RDFProperty> addProperty(IRI theKey, Literal theVal) throws DrasatorException {
        // The triple is written first, so if the write throws, no property object is built or
        // returned.
        DrasatorPrimitives.addProperty(mRDFGraph, mId, theKey, theVal);
        // The result is built from the given key and value with a new vertex wrapper for the same
        // id; it is not read back from the graph.
        return RDFVertexPropertyImpl.newInstance(RDFVertexImpl.newInstance(mId, mRDFGraph), theKey, theVal);
    }

    @Override
    public Iterator<RDFVertexProperty<RDFProperty>> propertyIterator(Set<IRI> theKeys) throws DrasatorException {
        // The key set is passed on so that the query returns only properties under those keys.
        return DrasatorPrimitives.vertexProperties(mRDFGraph, mId, theKeys);
    }

    @Override
    public Iterator<RDFVertexProperty<RDFProperty>> propertyIterator() throws DrasatorException {
        return DrasatorPrimitives.vertexProperties(mRDFGraph, mId);
    }
}
