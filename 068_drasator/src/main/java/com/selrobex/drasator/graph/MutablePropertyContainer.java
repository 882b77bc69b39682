package com.selrobex.drasator.graph;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFProperty;

/**
 * Interface for all objects that could store mutable properties
 *
 * @param <K> key type
 * @param <V> value type
 * @param <P> property type
 */
public interface MutablePropertyContainer<K, V, P extends RDFProperty> extends PropertyContainer<K, P> {

    /**
     * Adds a new property with given name
     *
     * @param theKey property name
     * @param theValue required value
     */
    P addProperty(K theKey, V theValue)  throws DrasatorException;

    /**
     * Removes a property with given name
     *
     * @param theKey property name
     */
    void removeProperty(K theKey)  throws DrasatorException;

    /**
     * Removes a property with given name and value
     *
     * @param theKey property name
     * @param theValue the value
     */
    void removeProperty(K theKey, V theValue)  throws DrasatorException;
}
