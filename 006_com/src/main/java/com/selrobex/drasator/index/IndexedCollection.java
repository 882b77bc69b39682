package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * An {@link IndexedCollection} is a sorted collection of index data which can be updated, copied and persisted.
 */
public interface IndexedCollection<T> extends ImmutableIndexedCollection<T>, Copyable<IndexedCollection<T>> {
    
    IndexUpdater<T> insert();
    
    IndexUpdater<T> delete();
    
    IndexUpdater<T> update(IndexUpdateFunction<T> theFunction);
    
    boolean insert(T... theData) throws IndexException;

    boolean delete(T... theData) throws IndexException;

    /**
     * Deletes all data in the collection.
     *
     * @throws IndexException if there is an error clearing the collection
     */
    void clear() throws IndexException;
    
    void persist() throws IndexException;
}
