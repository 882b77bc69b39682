package com.selrobex.tx.api;

import java.util.UUID;

/**
 * A transaction is a logical unit that represents an action between a set of
 * participants.  A transaction can span multiple resources.  A resource is an
 * active component such as a database engine, application service, or other external
 * producer of data that is capable if committing the data.
 */
public interface Transaction {

    /**
     * The unique identifier assigned to this transaction
     *
     * @return
     */
    public UUID getId();

    /**
     * Numeric id used in the log's commit, prepared, join and complete records. The UUID from
     * getId appears only in the started and done records.
     */
    public long getTxId();

    /**
     * Return the current state of the transaction
     *
     * @return
     */
    public TxState getState();

    /**
     * Append transaction data to the transaction log.
     *
     * @param theTransactionData
     * @param theResourceTransactionId
     */
    public void appendToTransactionLog(TransactionData theTransactionData, long theResourceTransactionId);

    /**
     * Join the given transaction with this transaction.  The transaction must be in the active state.
     *
     * @param theTx the transaction to join
     *
     * @throws com.selrobex.tx.api.FatalException
     *
     * @throws com.selrobex.tx.api.HeuristicRollbackException
     */
    public void join(ResourceTransaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException;

    /**
     * Begin this transaction.
     *
     * @throws com.selrobex.tx.api.FatalException
     */
    public void begin() throws IllegalTransactionStateException, FatalException;

    /**
     * Begin the prepare phase of this transaction.  The transaction must be in the active state.
     *
     * @throws com.selrobex.tx.api.HeuristicRollbackException if the transaction was rolled back as the result of a failed prepare.
     * @throws com.selrobex.tx.api.FatalException if the transaction has entered the in-doubt state
     */
    public void prepare() throws IllegalTransactionStateException, HeuristicRollbackException, FatalException;

    /**
     * Commit this transaction. The transaction must be in the active or prepared state.
     *
     * @throws com.selrobex.tx.api.HeuristicRollbackException if the transaction was rolled back
     * @throws com.selrobex.tx.api.HeuristicMixedException if some resources have committed the data while others rolled back
     * @throws com.selrobex.tx.api.FatalException if the transaction has entered the in-doubt state
     */
    public void commit() throws IllegalTransactionStateException, HeuristicRollbackException, HeuristicMixedException, FatalException;

    /**
     * Roll back this transaction.  The transaction must be in the active or prepared state.
     *
     * @throws com.selrobex.tx.api.FatalException if the transaction ends up in-doubt
     */
    public void rollback() throws IllegalTransactionStateException, FatalException;

    /**
     * Register an object whose {@code @Subscribe} methods receive the events of this transaction.
     */
    public void register(Object theObj);
}
