/*
 * Holds one transaction's identity and state: a UUID, a numeric id taken from TxIdGenerator, and a
 * TxState that starts as Inactive. Instances are made only through FACTORY; its no-argument create
 * draws a random UUID, the other keeps the caller's UUID, and both take a fresh numeric id.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxIdGenerator;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

/**
 * A concrete and simple implementation of the {@link TransactionStatus} which is just meant to manage the basic state of the transaction.
 * Integrators can replace this with different implementations as needed.
 */
public final class DefaultTransactionStatus implements TransactionStatus {
    private final UUID mId;

    private final long mTxId;

    /**
     * Volatile so a state set on one thread is seen by readers on other threads; setState accepts
     * any value without checking the transition.
     */
    private volatile TxState mState;

    private DefaultTransactionStatus() {
        this(UUID.randomUUID(), TxIdGenerator.nextId());
    }

    private DefaultTransactionStatus(UUID theUUID, long theId) {
        this(theUUID, theId, TxState.Inactive);
    }

    private DefaultTransactionStatus(UUID theUUID, long theId, TxState theState) {
        mId = theUUID;
        mTxId = theId;
        mState = theState;
    }

    @Override
    public UUID getId() {
        return mId;
    }

    @Override
    public long getTxId() {
        return mTxId;
    }

    @Override
    public TxState getState() {
        return mState;
    }

    @Override
    public void setState(TxState theState) {
        mState = theState;
    }

    @Override
    public void close() {
        // No-op
    }

    public static TransactionStatusFactory FACTORY = new TransactionStatusFactory() {
        @Override
        public TransactionStatus create() {
            return new DefaultTransactionStatus();
        }

        @Override
        public TransactionStatus create(UUID theId) {
            return new DefaultTransactionStatus(theId, TxIdGenerator.nextId());
        }
    };
}
