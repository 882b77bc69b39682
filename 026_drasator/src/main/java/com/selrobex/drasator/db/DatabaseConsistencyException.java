package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;

/**
 * Exception that indicates a database consistency error.
 * 
 *
 */
public final class DatabaseConsistencyException extends DrasatorException {

    /**
     * Create a new DatabaseConsistencyException with a message describing the inconsistency.
     *
     * @param theMsg         the contextual message describing the inconsistency
     */
    public DatabaseConsistencyException(String theMsg) {
        // No cause is attached, so the message alone has to describe the inconsistency.
        super(theMsg);
    }

    /**
     * Create a new DatabaseConsistencyException
     *
     * @param theMsg         the contextual message describing the inconsistency
     * @param theCause       the cause of the inconsistency
     */
    public DatabaseConsistencyException(String theMsg, Throwable theCause) {
        // Keeps the underlying failure as the cause so it appears in stack traces.
        super(theMsg, theCause);
    }
}
