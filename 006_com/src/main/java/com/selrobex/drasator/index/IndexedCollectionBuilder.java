package com.selrobex.drasator.index;

import java.io.Closeable;
import java.io.IOException;

/**
 * Elements go in through add() and come out as one collection from build(); close() releases
 * whatever the builder holds.
 */
public interface IndexedCollectionBuilder<T> extends Closeable {
    /**
     * Add an element to the builder.
     *
     * @param theElement the element to add
     * @throws IOException if there is an error adding the data
     */
    public void add(T theElement) throws IOException;

    /**
     * Build the new collection.
     *
     * @return an indexed collection containing all of the elements added to this builder.
     * @throws IOException if there is an error building the index
     */
    public IndexedCollection<T> build() throws IOException;
    
    /**
     * Close the builder, releasing any resources held.
     *
     * @throws IOException if there is an error closing the builder
     */
    @Override
    public void close() throws IOException;
}
