/*
 * Forwards every TransactionStatus call shown here unchanged to the wrapped status, so a subclass
 * can override selected methods while the rest reach the wrapped instance.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

public class DelegatingTransactionStatus implements TransactionStatus {

    private final TransactionStatus mTransactionStatus;

    public DelegatingTransactionStatus(final TransactionStatus theTransactionStatus) {
        mTransactionStatus = theTransactionStatus;
    }

    @Override
    public void close() throws Exception {
        // Closing the wrapper also closes the wrapped status.
        mTransactionStatus.close();
    }

    @Override
    public UUID getId() {
        return mTransactionStatus.getId();
    }

    @Override
    public TxState getState() {
        return mTransactionStatus.getState();
    }

    @Override
    public long getTxId() {
        return mTransactionStatus.getTxId();
    }

    @Override
    public void setState(final TxState theState) {
        // State changes are written straight through, so getState on the wrapper or the wrapped
        // object sees them.
        mTransactionStatus.setState(theState);
    }
}
