package com.selrobex.drasator;

import java.util.Iterator;

/**
 * A group of stored functions.
 *
 */
public interface StoredFunctions extends Iterable<StoredFunction> {

    /**
     * Remove all functions.
     */
    void clear() throws DrasatorException;

    /**
     * The definition text is loaded again rather than storing the given object, so what is stored
     * is whatever that text parses to.
     */
    default void add(StoredFunction func) throws DrasatorException {
        load(func.getDefinition());
    }

    /**
     * Add stored functions parsed from a definition.
     */
    void load(String definition) throws DrasatorException;

    /**
     * Get a function.
     */
    StoredFunction get(String name) throws DrasatorException;

    /**
     * Iterate over all functions.
     */
    @Override
    Iterator<StoredFunction> iterator();

    /**
     * Remove a function.
     */
    void remove(String name) throws DrasatorException;
}
