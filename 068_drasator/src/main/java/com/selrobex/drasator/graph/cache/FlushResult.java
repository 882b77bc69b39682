package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;

/**
 * Result of the transaction flush
 */
public class FlushResult {
    /**
     * Flush exception or null if successful
     */
    private final DrasatorException mException;

    /**
     * Creates a new instance
     * @param theException the exception or null
     */
    FlushResult(DrasatorException theException) {
        // A null exception means the flush succeeded.
        mException = theException;
    }

    /**
     * Get exception or null if successful
     * @return the exception or null
     */
    public DrasatorException getException() {
        return mException;
    }

    /**
     * @return true if successful
     */
    public boolean isSuccessful() {
        // Success is decided only by the missing exception.
        return mException == null;
    }

}
