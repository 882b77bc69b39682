package com.selrobex.drasator.graph;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFProperty;

import java.util.Iterator;
import java.util.Set;

/**
 * Read only access to the properties of any object
 *
 * @param <K> key type
 * @param <P> property
 */
public interface PropertyContainer <K, P extends RDFProperty> {

    /**
     * Looks up one property by key. The iterator variants return the properties for the given
     * keys, or all of them.
     */
    P property(K theKey)  throws DrasatorException;
    Iterator<P> propertyIterator(Set<K> keys)  throws DrasatorException;
    Iterator<P> propertyIterator()  throws DrasatorException;

}
