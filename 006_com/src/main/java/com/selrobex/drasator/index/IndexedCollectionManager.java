package com.selrobex.drasator.index;

import java.io.IOException;

/**
 * Builders, collections and external sorters are all created from an IndexedCollectionSpec, which
 * also supplies the sort order the sorter uses. The create methods report failures as
 * IndexException, while flush() and close() throw IOException.
 */
public interface IndexedCollectionManager<T> {
    /**
     * Create an indexed collection builder.
     *
     * @param theSpec   the collection specification
     * @param theForced the forced flag
     * @return the builder
     * @throws IndexException if there is an error creating the builder
     */
    public IndexedCollectionBuilder<T> createBuilder(IndexedCollectionSpec<T> theSpec, boolean theForced) throws IndexException;

    /**
     * Create an indexed collection for the given spec.
     *
     * @param theSpec the collection spec
     * @return the collection
     * @throws IndexException if there is an error creating the collection
     */
    public IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theSpec) throws IndexException;

    /**
     * Creates a sorter for external sorting a set of elements.
     *
     * @param theSpec the spec to sort elements on
     * @return a sorter using the spec to sort elements on add
     * @throws IndexException if there is an error creating the sorter
     */
    public ExternalSorter<T> createSorter(IndexedCollectionSpec<T> theSpec) throws IndexException;

    /**
     * Flushes the manager.
     *
     * @throws IOException if there is an error flushing the manager
     */
    public void flush() throws IOException;

    /**
     * Closes the manager.
     *
     * @throws IOException if there is an error closing the manager
     */
    public void close() throws IOException;
}
