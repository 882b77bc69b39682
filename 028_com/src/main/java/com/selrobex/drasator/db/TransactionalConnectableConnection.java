package com.selrobex.drasator.db;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;

import java.util.UUID;

/**
 * A {@link ConnectableConnection} that supports transactions.
 *
 */
public interface TransactionalConnectableConnection extends ConnectableConnection {
    /**
     * Determines if a transaction is currently active.
     * 
     * @return {@code true} if a transaction is active
     */
    boolean isTransactionActive();

    /**
     * Begin a new transaction with a random ID
     *
     * @throws DrasatorException
     */
    default void begin() throws DrasatorException {
        // Each call draws a fresh random UUID. Callers that need a known id must call begin(UUID).
        begin(UUID.randomUUID());
    }

    /**
     * Begin a new transaction with the specified ID.
     *
     * @throws DrasatorException
     */
    void begin(final UUID theId) throws DrasatorException;

    /**
     * Prepare a transaction for commit.
     *
     * @throws DrasatorException
     */
    void prepare() throws DrasatorException;

    /**
     * Commit all outstanding operations
     *
     * @return the commit result
     */
    CommitResult commit() throws DrasatorException;

    /**
     * Rollback all changes made during a transaction
     * @throws DrasatorException
     */
    void rollback() throws DrasatorException;
}
