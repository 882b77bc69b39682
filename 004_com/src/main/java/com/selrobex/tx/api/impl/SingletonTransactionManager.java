/*
 * Keeps at most one DefaultTransaction in a single field, with no thread confinement or locking.
 * getTransaction creates it lazily with a random id, create makes one with a given id and fails if
 * one is already open, and the close callback clears the field so that the next request starts a
 * new transaction. Timeouts are not supported.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.base.Preconditions;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A semi-trivial transaction manager that assumes that there will only be a single write transaction active at any given time.  This is a good
 * choice when there are no concurrent writers.
 */
public final class SingletonTransactionManager implements TransactionManager {
    /**
     * Null when no transaction is open; reset to null by closeTransaction.
     */
    private DefaultTransaction mCurrentTransaction;
    private final TxLog mTxLog;

    private boolean mClosed = false;

    private final TransactionStatusFactory mTransactionStatusFactory;

    public SingletonTransactionManager(TxLog theTxLog) {
        this(theTxLog, DefaultTransactionStatus.FACTORY);
    }

    public SingletonTransactionManager(TxLog theTxLog, TransactionStatusFactory theFactory) {
        mTxLog = theTxLog;
        mTransactionStatusFactory = theFactory;
    }

    @Override
    public Transaction create(UUID theId) {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");
        // Unlike getTransaction, which returns the open transaction, this fails with
        // IllegalStateException while one exists.
        Preconditions.checkState(mCurrentTransaction == null, "There is already an active transaction");
        mCurrentTransaction = new DefaultTransaction(this::closeTransaction, mTxLog, mTransactionStatusFactory.create(theId));
        return mCurrentTransaction;
    }

    @Override
    public Transaction getTransaction() {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        if (mCurrentTransaction == null) {
            mCurrentTransaction = new DefaultTransaction(this::closeTransaction, mTxLog, mTransactionStatusFactory.create());
        }

        return mCurrentTransaction;
    }

    private void closeTransaction(Transaction theTx) {
        mCurrentTransaction = null;
    }

    @Override
    public Transaction getTransaction(UUID theId) throws UnknownTransactionException {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");
        if (mCurrentTransaction == null) {
            throw new UnknownTransactionException("There is no current transaction");
        }

        // Any id but the current transaction's is unknown, even the id of an earlier transaction
        // that has since closed.
        if (!mCurrentTransaction.getId().equals(theId)) {
            throw new UnknownTransactionException(theId+" is an unknown transaction");
        }

        return mCurrentTransaction;
    }

    @Override
    public void close() throws Exception {
        if (mClosed) {
            return;
        }
        mClosed = true;
        // The log is closed even if closing the open transaction throws; that exception still
        // reaches the caller.
        try {
            if (mCurrentTransaction != null) {
                mCurrentTransaction.close();
            }
        } finally {
            mTxLog.close();
        }
    }

    @Override
    public void setTransactionTimeout(long theTimeout, TimeUnit theTimeUnit) {
        // On a closed manager this throws IllegalStateException rather than
        // UnsupportedOperationException.
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");
        throw new UnsupportedOperationException();
    }
}
