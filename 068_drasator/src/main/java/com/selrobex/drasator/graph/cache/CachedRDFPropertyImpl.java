/*
 * Binds the generic cached property to IRI keys and Literal values, passing the given state on to
 * SimpleCachedProperty.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

class CachedRDFPropertyImpl<P extends RDFProperty> extends SimpleCachedProperty<IRI, Literal, P> implements CachedRDFProperty<P> {
    CachedRDFPropertyImpl(final P theProperty, final State theState) {
        super(theProperty, theState);
    }
}
