package com.selrobex.drasator;

import java.util.Iterator;

/**
 * DBMS operations on stored queries.
 *
 */
public interface StoredQueries extends Iterable<StoredQuery>{

    /**
     * Removes all stored queries
     * @throws DrasatorException
     */
    void clear() throws DrasatorException;

    /**
     * Adds a stored query.
     * @param theQuery the query to store
     * @throws DrasatorException
     */
    void add(final StoredQuery theQuery) throws DrasatorException;

    /**
     * Updates the given stored query.
     * @param theQuery the new version of the StoredQuery, the name field must be the same as an existing QuerySpec.
     */
    void update(StoredQuery theQuery) throws DrasatorException;

    /**
     * Returns the stored query named {@code theName}
     * @param theName the name of the stored query to get
     * @throws DrasatorException
     */
    StoredQuery get(String theName) throws DrasatorException;

    /**
     * {@inheritDoc}
     */
    Iterator<StoredQuery> iterator();

    /**
     * Removes the stored query named {@code theName}
     * @param theName the name of the stored query to remove
     * @throws DrasatorException
     */
    void remove(final String theName) throws DrasatorException;
}
