package com.selrobex.drasator;

import com.selrobex.drasator.server.QueryNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Collection of stored queries, looked up by name. Iterating it yields every stored query.
 */
public interface StoredQueries extends Iterable<StoredQuery> {

    void clear() throws DrasatorException;

    void add(StoredQuery theQuery) throws DrasatorException;

    /**
     * Replaces the stored query of the same name, or adds the given one when there is none: by default, removes it and adds the given one (the old one is put
     * back if the new one can't be added).
     */
    default void update(StoredQuery theQuery) throws DrasatorException {
        final StoredQuery aOld;
        try {
            aOld = get(theQuery.getName());
        }
        catch (QueryNotFoundException e) {
            // no query of that name yet: the given one is added
            add(theQuery);
            return;
        }
        remove(theQuery.getName());
        try {
            add(theQuery);
        }
        catch (RuntimeException e) {
            add(aOld);
            throw e;
        }
    }

    /**
     * Takes a name, as in rename, while move takes a full path.
     */
    StoredQuery get(String theQueryName) throws DrasatorException;

    @Override
    Iterator<StoredQuery> iterator();

    /**
     * Return a list of the stored queries in the given path including the queries in sub-paths.
     */
    default Iterable<StoredQuery> list(Optional<String> path) {
        final List<String> aPath = path.filter(p -> !p.isEmpty())
                                       .map(p -> List.of(p.split(StoredQuery.PATH_SEPARATOR)))
                                       .orElse(List.of());
        final List<StoredQuery> aQueries = new ArrayList<>();
        for (StoredQuery aQuery : this) {
            if (aQuery.getPath().size() >= aPath.size() && aQuery.getPath().subList(0, aPath.size()).equals(aPath)) {
                aQueries.add(aQuery);
            }
        }
        return aQueries;
    }

    void remove(String theName) throws DrasatorException;

    /**
     * Rename the stored query currently stored as {@code theOldName} to {@code theNewName}
     * <p>
     * The old name and corresponding data is removed.
     *
     * @param theOldName the name of the query currently stored
     * @param theNewName the new name the query should be stored as
     */
    default void rename(String theOldName, String theNewName) throws DrasatorException {
        final StoredQuery aQuery = get(theOldName);
        remove(theOldName);
        try {
            add(aQuery.withName(theNewName));
        }
        catch (RuntimeException e) {
            add(aQuery);
            throw e;
        }
    }

    /**
     * Move the stored query currently stored as {@code theFullPath} to {@code theNewPath}.
     *
     * <p> The current name and corresponding data is removed. The new path is relative to the root stored
     * queries directory.</p>
     */
    default void move(String theFullPath, String theNewPath) throws DrasatorException {
        final List<String> aOldPath = List.of(theFullPath.split(StoredQuery.PATH_SEPARATOR));
        final List<String> aNewPath = theNewPath.isEmpty() ? List.of() : List.of(theNewPath.split(StoredQuery.PATH_SEPARATOR));
        final List<StoredQuery> aMoved = new ArrayList<>();
        for (StoredQuery aQuery : this) {
            if (StoredQuery.getFullPath(aQuery).equals(theFullPath)) {
                // the query itself: its name is kept, the new path is its directory
                aMoved.add(aQuery.withPath(aNewPath));
            }
            else if (aQuery.getPath().size() >= aOldPath.size() && aQuery.getPath().subList(0, aOldPath.size()).equals(aOldPath)) {
                // a query of the directory: the directory's part of its path is replaced by the new path
                final List<String> aPath = new ArrayList<>(aNewPath);
                aPath.addAll(aQuery.getPath().subList(aOldPath.size(), aQuery.getPath().size()));
                aMoved.add(aQuery.withPath(aPath));
            }
        }
        if (aMoved.isEmpty()) {
            throw new DrasatorException("No stored query or directory at " + theFullPath);
        }
        for (StoredQuery aQuery : aMoved) {
            update(aQuery);
        }
    }
}
