package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.query.QueryEvaluationException;

/**
 * RDFProperty container that nests in a parent IRI container and uses a parent RDFGraph to
 * query for its properties
 */
public class InGraphRDFPropertyContainer extends InGraphPropertyContainer<RDFProperty> {

    public InGraphRDFPropertyContainer(Resource theElementId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        super(theElementId, theRDFGraph);
    }

    @Override
    public RDFProperty property(IRI theKey) throws DrasatorException {
        // Query failures are rethrown as DrasatorException, the only checked type the interface
        // method declares.
        try {
            return DrasatorPrimitives.property(mRDFGraph, mId, theKey);
        }
        catch (QueryEvaluationException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Iterator<RDFProperty> propertyIterator(Set<IRI> theKeys) {
        // Looks up properties for this element's id, limited to the given keys.
        return DrasatorPrimitives.properties(mRDFGraph, mId, theKeys);
    }

    @Override
    public Iterator<RDFProperty> propertyIterator() {
        return DrasatorPrimitives.properties(mRDFGraph, mId);
    }

}
