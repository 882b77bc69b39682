package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.Collection;

/**
 * Contains operations that manage the transactions that are marked as currently active.
 */
public interface ActiveTransactionSet {


    /**
     * In the oracle, activity is decided by begin timestamp alone, so any Txn with the same begin
     * timestamp as an active one reports active, whatever its own state says.
     */
    boolean isActive(Txn txn);

    /**
     * Returns the active transaction with the smallest timestamp
     *
     * @return the {@link com.selrobex.mvcc.api.Txn} object associated with the MAT
     */
    Txn minimumActiveTransaction() throws IOException;

    /**
     * Attach a state listener to this oracle, associated with the given transaction
     *
     * @param stateListener The listener to attach
     * @param sync true if this is an operation listener; false if it is a pure state listener
     * @throws IOException if there is an error
     */
    void registerStateListener(TransactionStateListener stateListener, boolean sync) throws IOException;

    /**
     * Detach a state listener
     *
     * @param listener the listener to be removed
     */
    void unregisterStateListener(TransactionStateListener listener);


    /**
     * @return A collection of all active transactions
     */
    public Collection<Txn> getActiveTxnIds();
}
