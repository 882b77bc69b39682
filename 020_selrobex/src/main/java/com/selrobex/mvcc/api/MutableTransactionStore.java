package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * <p>A store which can mutate transactions, including upgrading their state.  Each
 * transaction has a set of conditions that qualifies whether data should be readable by the
 * transaction.  This is based on timestamp ranges and isolation levels in the MVCC systems.
 * Each transaction goes through various states, from 'active', to 'committed' or
 * 'rolledback' (aborted).  The state indicates whether the transaction should be considered
 * visible (viewable for other transactions).
 * </p>
 * 
 *
 */
public interface MutableTransactionStore extends TransactionStore {

    /**
     * Default begin semantics for a {@link Txn}.  These are version {@link
     * IsolationLevel#SNAPSHOT_ISOLATION}, with a writable state.
     *
     * @param txnId The transaction ID.  Usually the timestamp of the transaction itself.
     * @return The new transaction.
     * @throws IOException If there is an error when recording the new transaction.
     */
    default Txn recordNewTxn(long txnId) throws IOException {
        // Equivalent to recordNewTxn(txnId, SNAPSHOT_ISOLATION, true). All convenience overloads
        // delegate to the three-argument form, so an implementation only has to supply that one,
        // and the defaults stay consistent.
        return recordNewTxn(txnId, IsolationLevel.SNAPSHOT_ISOLATION, true);
    }

    /**
     * A transaction is recorded with its latest state.  The isolation level defaults to
     * {@link IsolationLevel#SNAPSHOT_ISOLATION}.
     *
     * @param txnId   The ID of the transaction.
     * @param isWritable If the transaction is writable or not.
     * @return The recorded transaction object.
     * @throws IOException If there is an internal exception
     */
    default Txn recordNewTxn(long txnId, boolean isWritable) throws IOException {
        // Snapshot isolation is fixed here; only writability is chosen by the caller. SimpleOracle
        // calls this form both when a transaction begins and again with the same, already recorded
        // id when upgrading it to writable. An implementation therefore has to accept a repeated
        // txnId and update the stored writability.
        return recordNewTxn(txnId, IsolationLevel.SNAPSHOT_ISOLATION, isWritable);
    }

    /**
     * A transaction is recorded with its latest state.  The transaction is recorded as
     * writable.
     *
     * @param txnId   The ID of the transaction.
     * @param level   The isolation level for the transaction
     * @return The recorded transaction object.
     * @throws IOException If there is an internal exception
     */
    default Txn recordNewTxn(long txnId, IsolationLevel level) throws IOException {
        // Writability defaults to true; only the isolation level is chosen by the caller.
        return recordNewTxn(txnId, level, true);
    }

    /**
     * A transaction is recorded with its latest state.
     *
     * @param txnId   The ID of the transaction.
     * @param level   The isolation level for the transaction
     * @param isWritable If the transaction is writable or not.
     * @return The recorded transaction object.
     * @throws IOException If there is an internal exception
     */
    Txn recordNewTxn(long txnId, IsolationLevel level, boolean isWritable) throws IOException;

    /**
     * Records the given transaction in the {@link TransactionStore}.
     *
     * @param theTxnInfo The transaction information to record.
     * @throws IOException If there's an error recording to the underlying storage system.
     */
    void recordNewTxn(Txn theTxnInfo) throws IOException;

    /**
     * Commit the transaction.
     *
     * @param txnToCommit The {@link Txn} being comitted.
     * @param commitTimestamp The timestamp being committed
     * @throws IOException If there is an error committing
     */
    void commit(Txn txnToCommit, long commitTimestamp) throws IOException;

    /**
     * Mark a transaction as rolled back (aborted).
     *
     * @param theTxnInfo The {@link Txn} being rolled back.
     * @throws IOException If there is an error rolling back the transaction
     */
    void rollback(Txn theTxnInfo) throws IOException;



    /**
     * The minimum <b>active</b> transaction id.
     *
     * @return The minimum active transaction id
     */
    long minimumActiveTxnId();

    /**
     * Get the ids of all active transactions in the system.
     *
     * @return See brief
     */
    long[] getActiveTxnIds();
}
