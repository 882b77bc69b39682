package com.selrobex.drasator.index;

import com.selrobex.common.collect.PartitionedSkippingIterable;

import java.util.Comparator;

/**
 * <p>
 * Provides read only access to an index.
 * </p>
 *
 */
public interface ImmutableIndexedCollection<T> extends PartitionedSkippingIterable<T> {

    /**
     * Get the comparator used to order the values in this index, never <code>null</code>.
     * 
     * @return a comparator instance, never <code>null</code>.
     */
    @Override
    Comparator<T> comparator();

    /**
     * Returns <code>true</code> if the specified value is contained in the index, <code>false</code> otherwise.
     * 
     * @param theValue the value to look for, never <code>null</code>,
     * @return <code>true</code> if the value is contained in the index.
     */
    boolean contains(T theValue);

    /**
     * Return the actual instance contained in the index or <code>null</code> if it is not included.
     * </p>
     * MVCC note: this method may return non-<code>null</code> for an instance that has been deleted but not yet committed.
     * 
     * @param theValue an instance to fetch, never <code>null</code>.
     * @return the actual instance or <code>null</code> 
     */
    T get(T theValue) throws IndexException;

    /**
     * <p>
     * Return the number of elements in the index.
     * </p>
     * 
     * @return the number of elements in the index
     */
    long size();
}
