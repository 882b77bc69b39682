/*
 * Sets the contract for factories that create and take back Collection instances and can be
 * disposed.
 */
package com.selrobex.memory.factory;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.Collection;

public interface CollectionFactory<T extends Collection> extends Disposable {

    T create(CollectionFactory<T> factory);

    void releaseCollection(T collection);

    /**
     * Hands this factory itself to create(factory).
     */
    default T create() {
        return create(this);
    }

    /**
     * Does nothing unless a factory overrides it.
     */
    @Override
    default void dispose() {}

}
