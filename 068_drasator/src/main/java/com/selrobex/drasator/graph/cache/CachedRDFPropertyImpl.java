package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * Fixes the key type to IRI and the value type to Literal for RDF properties.
 */
class CachedRDFPropertyImpl<P extends RDFProperty> extends SimpleCachedProperty<IRI, Literal, P> implements CachedRDFProperty<P> {
    CachedRDFPropertyImpl(final P theProperty, final State theState) {
        super(theProperty, theState);
    }
}
