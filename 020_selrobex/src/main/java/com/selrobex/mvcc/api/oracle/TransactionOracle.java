package com.selrobex.mvcc.api.oracle;

import com.selrobex.common.base.Disposable;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;

import java.io.IOException;

/**
 * <p>A transaction oracle is responsible for handing out transaction information.  This includes when a transaction begins
 * as well as the timestamps for a commit.</p>
 * <p/>
 * <p>A transaction can begin as a read-only transaction, or a writable transaction.  The client can request to upgrade a
 * transaction to a writable one.</p>
 * <p/>
 * <p>A client of a transaction will hold onto the transaction information as long as it is active.</p>
 *
 */
public interface TransactionOracle extends TransactionStore, Disposable, ActiveTransactionSet {

    /**
     * Used by the single-argument beginTransaction.
     */
    IsolationLevel DEFAULT_ISOLATION_LEVEL = IsolationLevel.SNAPSHOT_ISOLATION;

    /**
     * SimpleOracle reports this transaction's begin timestamp as the minimum active transaction
     * when nothing is active.
     */
    Txn MIN_TXN = new TxnImpl(-1L, -1L, Txn.State.COMMITTED, true);

    /**
     * Start a transaction.  A new timestamp will be reserved for the transaction which is seen by all other clients as an open transaction.
     *
     * @param isWritable If the transaction can be written to.
     * @return The new transaction.
     */
    default Txn beginTransaction(boolean isWritable) throws IOException{
        // Delegates with the default isolation level, so implementations only supply the
        // two-argument form.
        return beginTransaction(isWritable, DEFAULT_ISOLATION_LEVEL);
    }

    /**
     * Start a transaction.  A new timestamp will be reserved for the transaction which is seen by all other clients as an open transaction.
     *
     * @param isWritable If the transaction can be written to.
     * @param isolationLevel The isolation level for the transaction
     * @return The new transaction.
     */
    Txn beginTransaction(boolean isWritable, IsolationLevel isolationLevel) throws IOException;

    /**
     * Upgrade a transaction to the writable state.
     *
     * @param txn The transaction to upgrade to writable.
     * @return The upgraded transaction.
     */
    Txn upgradeToWritable(Txn txn) throws IOException;

    /**
     * Commit a transaction's changes for other clients to become visible.
     *
     * @param txnToCommit The transaction to commit.
     * @return The commit timestamp, or -1 if the transaction was not writable.
     */
    long commit(Txn txnToCommit) throws IOException;

    /**
     * Rollback a transaction.
     *
     * @param txn The transaction to rollback.
     */
    void rollback(Txn txn) throws IOException;

    /**
     * Empty by default. SimpleOracle returns the recorded begin stack traces when tracing is
     * enabled.
     */
    default String showActive() {
        return "";
    }
}
