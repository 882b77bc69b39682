package com.selrobex.drasator.index;

import java.util.function.BiFunction;

/**
 * Interface for functions that merge two objects together in an index (the old and new objects).
 *
 */
public interface IndexUpdateFunction<T> extends BiFunction<T, T, T> {
    /**
     * Merge the argument objects together to produce a single result.  Note that these objects are allowed to be
     * {@code null}, in which case it will depend on the function as to whether {@code null} should be returned or some other object.
     *
     * @param theOldObject   the object that is already present in the index or <code>null</code> if no such object exists
     * @param theNewObject   the new object that is being put into the index
     * @return The object that should be stored in the index after the merge.
     */
    @Override
    T apply(T theOldObject, T theNewObject);
}
