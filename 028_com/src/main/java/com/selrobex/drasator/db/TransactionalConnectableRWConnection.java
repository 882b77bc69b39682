package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;

/**
 * A transactional connectable connection that can also make update operations (read-write)
 *
 */
public interface TransactionalConnectableRWConnection extends TransactionalConnectableConnection {

    /**
     * Add all statements in the specified source to the current state.
     *
     * @param theSource
     * @throws DrasatorException
     */
    void add(StatementSource theSource) throws DrasatorException;

    /**
     * Remove all statements in the specified source from the current state.
     *
     * @param theSource
     * @throws DrasatorException
     */
    void remove(StatementSource theSource) throws DrasatorException;

    /**
     * Clear all data from the state.
     *
     * @throws DrasatorException
     */
    void clearAll() throws DrasatorException;

    /**
     * Clear all statements in the specified context from the state.
     *
     * @param theContext
     * @throws DrasatorException
     */
    void clearContext(Resource theContext) throws DrasatorException;
}
