package com.selrobex.tx.api;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Creates transactions and tracks the one bound to the current thread. getTransaction(UUID) throws
 * UnknownTransactionException instead of returning a transaction with a different id. The timeout
 * set here decides when a transaction is considered failed.
 */
public interface TransactionManager extends AutoCloseable {

    /**
     * Create a new transaction with the given unique identifier
     *
     * @param theId the unique identifier for the transaction
     *
     * @return the newly created transaction
     */
    public Transaction create(UUID theId);

    /**
     * Return the current thread's transaction
     *
     * @return the current thread's transaction status, or {@code null} if the thread has no transaction
     */
    public Transaction getTransaction();

    /**
     * Return the current thread's transaction if the provide transaction identifier matches the current
     * transaction. If the provided identifier does not match the currently active identifier a
     * {@code UnknownTransactionException} is thrown.
     *
     * @param theId the transaction identifier to match
     *
     * @return the current transaction
     *
     * @throws UnknownTransactionException
     */
    public Transaction getTransaction(UUID theId) throws UnknownTransactionException;

    /**
     * Closes this transaction manager
     */
    @Override
    public void close() throws Exception;

    /**
     * Set the time limit for which a {@link Transaction} is valid before being considered failed.
     *
     * @param theTimeout the transaction timeout
     * @param theUnit    the unit of {@code theTimeout}
     */
    public void setTransactionTimeout(long theTimeout, TimeUnit theUnit);
}
