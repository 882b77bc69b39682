/*
 * Decorator base for property containers: each add, remove, lookup and iteration call goes
 * unchanged, together with its exceptions, to the container given at construction. Subclasses can
 * override single methods to change behaviour and still inherit forwarding for the rest.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.google.common.collect.ForwardingObject;

import java.util.Iterator;
import java.util.Set;

public class ForwardingMutablePropertyContainer<K, V, P extends RDFProperty> extends ForwardingObject implements MutablePropertyContainer<K, V, P> {

    /**
     * Set only in the constructor and exposed through delegate(); there is no setter, so the
     * target stays fixed for the wrapper's lifetime.
     */
    private MutablePropertyContainer<K, V, P> mDelegate;

    public ForwardingMutablePropertyContainer(MutablePropertyContainer<K, V, P> theDelegate) {
        mDelegate = theDelegate;
    }
    /**
     * Guava's ForwardingObject also uses this for toString, so the wrapper prints as the wrapped
     * container does.
     */
    @Override
    protected MutablePropertyContainer<K, V, P> delegate() {
        return mDelegate;
    }

    @Override
    public P addProperty(K theKey, V theVal) throws DrasatorException {
        return delegate().addProperty(theKey, theVal);
    }

    @Override
    public void removeProperty(K theKey) throws DrasatorException {
        delegate().removeProperty(theKey);
    }

    @Override
    public P property(K theKey) throws DrasatorException {
        return delegate().property(theKey);
    }

    @Override
    public Iterator<P> propertyIterator(Set<K> theKeys) throws DrasatorException {
        return delegate().propertyIterator(theKeys);
    }

    @Override
    public Iterator<P> propertyIterator() throws DrasatorException {
        return delegate().propertyIterator();
    }

    @Override
    public void removeProperty(K theKey, V theValue) throws DrasatorException {
        delegate().removeProperty(theKey, theValue);
    }
}
