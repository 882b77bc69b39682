/*
 * Query result iterator whose items are the raw binding sets, with no mapping applied to them.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.api.Connection;
import com.drasator.stark.IRI;
import com.drasator.stark.query.BindingSet;

import java.util.function.Supplier;

/**
 * Iterates over the binding sets of a query result as they are.
 */
final class BindingSetIterator extends QueryResultIterator<BindingSet> {

    BindingSetIterator(final Connection theConn,
                       final Supplier<String> theQueryString,
                       Supplier<IRI> theDefaultGraphIRI,
                       Supplier<IRI[]> theNamedGraphIRIs) {
        // The identity function hands each BindingSet to the caller unchanged; the query string
        // and graph IRIs are read from their suppliers by the parent's init().
        super(theConn, theQueryString, theDefaultGraphIRI, theNamedGraphIRIs, input -> input);
    }

}
