package com.selrobex.drasator.query;

import com.drasator.stark.query.QueryExecutionFailure;

/**
 * Callback interface to execute when a query ends.
 */
@FunctionalInterface
public interface OnQueryEnd {
    /**
     * Callback for when the query ends. Throws an exception in case of issue.
     */
    void handle() throws QueryExecutionFailure;
    
    static OnQueryEnd noop() {
        return () -> {};
    }
    
    /**
     * The second handler runs even if the first throws. If both throw, Java's finally rule means
     * the exception from the second is the one propagated.
     */
    static OnQueryEnd both(OnQueryEnd first, OnQueryEnd second) {
        return () -> {
            try {
                first.handle();
            } finally {
                second.handle();
            }
        };
    }
}
