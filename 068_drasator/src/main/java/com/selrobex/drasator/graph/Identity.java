package com.selrobex.drasator.graph;

/**
 * An interface defining that the implementor has some internal world identity
 *
 * @param <T> the identity type
 */
public interface Identity<T> {

    /**
     * Return the id of the object
     * @return null if the object is not bound
     */
    T getId();

}
