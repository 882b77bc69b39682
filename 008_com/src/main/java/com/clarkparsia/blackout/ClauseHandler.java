package com.clarkparsia.blackout;

/**
 * <p>Internal handler for processing a clause one-by-one.</p>
 *
 */
interface ClauseHandler {

    /**
     * Called once per produced clause.
     */
    void handleClause(Clause theClause);
}
