package com.selrobex.drasator;

import java.util.Iterator;

/**
 * A collection of saved queries.
 *
 */
public interface StoredQueries extends Iterable<StoredQuery> {

    /**
     * Remove all stored queries.
     */
    void clear() throws DrasatorException;

    /**
     * Add a stored query.
     */
    void add(StoredQuery query) throws DrasatorException;

    /**
     * Get a stored query with the given name.
     */
    StoredQuery get(String name) throws DrasatorException;

    /**
     * An iterator over all stored queries.
     */
    @Override
    Iterator<StoredQuery> iterator();

    /**
     * Remove a stored query from the collection.
     */
    void remove(String name) throws DrasatorException;
}
