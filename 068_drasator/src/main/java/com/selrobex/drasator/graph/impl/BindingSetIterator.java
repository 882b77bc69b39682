/*
 * Lazily runs a SPARQL select and yields each result row unchanged as a BindingSet; the query text
 * and graphs come from suppliers that are read when iteration starts.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.api.Connection;

import java.util.function.Supplier;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;

/**
 * Lazy iterator implementation based on SPARQL Query
 */
final class BindingSetIterator extends QueryResultIterator<BindingSet> {

    BindingSetIterator(Connection theConn, Supplier<String> theQueryString, Supplier<IRI> theDefaultGraphIRI, Supplier<IRI[]> theNamedGraphIRIs) {
        super(theConn, theQueryString, theDefaultGraphIRI, theNamedGraphIRIs, input -> input);
    }

}
