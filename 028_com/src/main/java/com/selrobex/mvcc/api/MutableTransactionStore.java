package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * Interface to the store of details about current and past transactions.
 *
 */
public interface MutableTransactionStore extends TransactionStore {

    /**
     * Records a new {@link Txn} to the store.  New transactions are at the {@link IsolationLevel#SNAPSHOT_ISOLATION}
     * and are writable.
     *
     * @param theTxnId the unique id of the transaction
     * @return the newly created {@link Txn}
     * @throws IOException if there is an error
     */
    default Txn recordNewTxn(final long theTxnId) throws IOException {
        // Both defaults are filled in here, so implementations only write the three-argument form.
        // A call with just an id records a writable snapshot-isolation transaction.
        return recordNewTxn(theTxnId, IsolationLevel.SNAPSHOT_ISOLATION, true);
    }

    /**
     * Records a new {@link Txn} to the store.  New transactions are at the {@link IsolationLevel#SNAPSHOT_ISOLATION}
     * level.
     *
     * @param theTxnId      the unique id of the transaction
     * @param theIsWritable true iff the transaction is writable at creation time.
     * @return the newly created {@link Txn}
     * @throws IOException if there is an error
     */
    default Txn recordNewTxn(final long theTxnId, final boolean theIsWritable) throws IOException {
        // The oracle calls this overload when beginning a transaction and again, with true, when
        // upgrading one, so the same id can reach the store twice.
        return recordNewTxn(theTxnId, IsolationLevel.SNAPSHOT_ISOLATION, theIsWritable);
    }

    /**
     * Records a new {@link Txn} to the store.  New transactions are writable.
     *
     * @param theTxnId         the unique id of the transaction
     * @param theIsolationLevel the isolation level of the txn
     * @return the newly created {@link Txn}
     * @throws IOException if there is an error
     */
    default Txn recordNewTxn(final long theTxnId, final IsolationLevel theIsolationLevel) throws IOException {
        // Writability defaults to true here. To record a read-only transaction at a chosen level,
        // use the three-argument form with false.
        return recordNewTxn(theTxnId, theIsolationLevel, true);
    }

    /**
     * Records a new {@link Txn} to the store.
     *
     * @param theTxnId         the unique id of the transaction
     * @param theIsolationLevel the isolation level of the txn
     * @param theIsWritable    true iff it is writable at creation time
     * @return the newly created {@link Txn}
     * @throws IOException if there is an error
     */
    Txn recordNewTxn(long theTxnId, final IsolationLevel theIsolationLevel, boolean theIsWritable) throws IOException;

    /**
     * Records a new transaction into the store.
     *
     * @param theTxn the new transaction
     * @throws IOException if there is an error
     */
    void recordNewTxn(Txn theTxn) throws IOException;

    /**
     * Marks the transaction as committed
     *
     * @param theTxn      the transaction itself
     * @param theCommitId the timestamp at which the transaction committed
     * @throws IOException if there is an error
     */
    void commit(Txn theTxn, long theCommitId) throws IOException;

    /**
     * Marks the transaction as rolled back
     *
     * @param theTxn the {@link Txn}
     * @throws IOException if there is an error
     */
    void rollback(Txn theTxn) throws IOException;
}
