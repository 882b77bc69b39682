package com.selrobex.drasator;

import java.util.Iterator;
import java.util.Optional;

/**
 * Collection of stored queries, looked up by name. Iterating it yields every stored query.
 */
public interface StoredQueries extends Iterable<StoredQuery> {

    void clear() throws DrasatorException;

    void add(StoredQuery theQuery) throws DrasatorException;

    void update(StoredQuery theQuery) throws DrasatorException;

    /**
     * Takes a name, as in rename, while move takes a full path.
     */
    StoredQuery get(String theQueryName) throws DrasatorException;

    @Override
    Iterator<StoredQuery> iterator();

    /**
     * Return a list of the stored queries in the given path including the queries in sub-paths.
     */
    Iterable<StoredQuery> list(Optional<String> path);

    void remove(String theName) throws DrasatorException;

    /**
     * Rename the stored query currently stored as {@code theOldName} to {@code theNewName}
     * <p>
     * The old name and corresponding data is removed.
     *
     * @param theOldName the name of the query currently stored
     * @param theNewName the new name the query should be stored as
     */
    void rename(String theOldName, String theNewName) throws DrasatorException;

    /**
     * Move the stored query currently stored as {@code theFullPath} to {@code theNewPath}.
     *
     * <p> The current name and corresponding data is removed. The new path is relative to the root stored
     * queries directory.</p>
     */
    void move(String theFullPath, String theNewPath) throws DrasatorException;
}
