/*
 * Wraps an existing IRI and forwards each IRI call to it, including namespace, local name, string
 * value, equality, hash code and toString, so subclasses can extend IRI behaviour without copying
 * the value.
 */
package com.selrobex.drasator.graph.ids;

import com.google.common.collect.ForwardingObject;

import org.openrdf.model.IRI;

public class ForwardingIRI extends ForwardingObject implements IRI {
    final IRI mDelegateIRI;
    public ForwardingIRI(IRI theDelegateIRI) {
        mDelegateIRI = theDelegateIRI;
    }
    @Override
    protected IRI delegate() {
        return mDelegateIRI;
    }

    @Override
    public String getNamespace() {
        return delegate().getNamespace();
    }

    @Override
    public String getLocalName() {
        return delegate().getLocalName();
    }

    @Override
    public String stringValue() {
        return delegate().stringValue();
    }

    @Override
    public boolean equals(Object theOther) {
        // Equality and hash code both come from the wrapped IRI, which keeps the two consistent
        // with each other.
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
