package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;

/**
 * General database failure. The cause-only constructor derives its message from the cause.
 */
public class DatabaseException extends DrasatorException {
    /**
     * Create a new DatabaseException with the supplied message
     *
     * @param theMsg         the exception message
     */
    public DatabaseException(String theMsg) {
        super(theMsg);
    }

    public DatabaseException(Throwable theCause) {
        // Falls back to the cause's toString when it has no message, so this constructor never
        // passes a null message.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }

    /**
     * Create a new DatabaseException
     *
     * @param theMsg         the exception message
     * @param theCause       the exception cause
     */
    public DatabaseException(final String theMsg, final Throwable theCause) {
        super(theMsg, theCause);
    }
}
