/*
 * Property container that reads straight from the store: each lookup or iteration calls
 * DrasatorPrimitives with the graph and element id fixed at construction, while adding and
 * removing come from the base class.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;
import java.util.Set;

public class InGraphRDFPropertyContainer extends InGraphPropertyContainer<RDFProperty> {

    public InGraphRDFPropertyContainer(Resource theElementId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        super(theElementId, theRDFGraph);
    }

    @Override
    public RDFProperty property(IRI theKey) throws DrasatorException {
        try {
            // A QueryExecutionFailure is wrapped in DrasatorException, so callers only deal with
            // the exception the interface declares.
            return DrasatorPrimitives.property(mRDFGraph, mId, theKey);
        } catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Iterator<RDFProperty> propertyIterator(Set<IRI> theKeys) {
        // Only properties whose keys are in theKeys are asked for; the iterator from
        // DrasatorPrimitives is returned as is.
        return DrasatorPrimitives.properties(mRDFGraph, mId, theKeys);
    }

    @Override
    public Iterator<RDFProperty> propertyIterator() {
        // Asks for every property of the element, with no key filter.
        return DrasatorPrimitives.properties(mRDFGraph, mId);
    }

}
