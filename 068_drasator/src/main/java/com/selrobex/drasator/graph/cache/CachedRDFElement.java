package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;

import java.util.Iterator;

import com.drasator.stark.Resource;

/**
 * Cached view of a base element's properties and state. detach drops the cache.
 */
interface CachedRDFElement<P extends RDFProperty, CP extends CachedRDFProperty<P>>
            extends Cached {

    RDFElement<P> getElement();


    /**
     * Caches every property of the base element.
     */
    void cacheProperties(RDFElement<P> theBaseElement)
            throws DrasatorException;

    /**
     *
     * @param theFilterRemoved If true, previously removed properties are ignored. If false, removed
     *                         properties are returned.
     * @return iterator over the cached properties.
     */
    Iterator<CP> cachedProperties(boolean theFilterRemoved);

    void removeCachedProperty(CP theProperty);

    void clear();

    void detach();

    public Resource getId();

}
