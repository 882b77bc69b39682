/*
 * Wraps an IRI and forwards namespace, localName, equals, hashCode and toString straight to it, so
 * the wrapper behaves like the wrapped IRI in maps, sets and printed output.
 */
package com.selrobex.drasator.graph.ids;

import com.google.common.collect.ForwardingObject;
import com.drasator.stark.IRI;

import javax.annotation.Nonnull;

public class ForwardingIRI extends ForwardingObject implements IRI {

    final IRI mDelegateIRI;

    public ForwardingIRI(IRI theDelegateIRI) {
        mDelegateIRI = theDelegateIRI;
    }

    @Override
    protected IRI delegate() {
        return mDelegateIRI;
    }

    @Nonnull
    @Override
    public String namespace() {
        return delegate().namespace();
    }

    @Nonnull
    @Override
    public String localName() {
        return delegate().localName();
    }

    @Override
    public boolean equals(Object theOther) {
        // Equality is left to the wrapped IRI, so comparing two wrappers depends on how the
        // delegate's equals treats an object of another class.
        return delegate().equals(theOther);
    }

    @Override
    public int hashCode() {
        return delegate().hashCode();
    }

    @Override
    public String toString() {
        return delegate().toString();
    }
}
