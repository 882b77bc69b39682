/*
 * Forwards every TransactionStatus call unchanged to a wrapped instance given at construction.
 * close is the only method that changes how a failure surfaces.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

/**
 * Adds delegation on top of the {@link TransactionStatus} interface.
 */
public class DelegatingTransactionStatus implements TransactionStatus {
    private final TransactionStatus mTransactionStatus;

    public DelegatingTransactionStatus(final TransactionStatus theTransactionStatus) {
        mTransactionStatus = theTransactionStatus;
    }

    @Override
    public void close() throws Exception {
        // Any Throwable from the delegate, Errors included, is rethrown as a DrasatorException.
        try {
            mTransactionStatus.close();
        } catch (Throwable theThrowable) {
            throw new DrasatorException(theThrowable);
        }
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
    public void setState(final TxState state) {
        mTransactionStatus.setState(state);
    }
}
