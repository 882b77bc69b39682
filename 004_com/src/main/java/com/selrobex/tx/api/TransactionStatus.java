package com.selrobex.tx.api;

import java.util.UUID;

/**
 * Mutable holder of a transaction's ids and state. DefaultTransaction reads and changes its state
 * only through this object.
 */
public interface TransactionStatus extends AutoCloseable {

    /**
     * The unique identifier assigned to this transaction
     *
     * @return
     */
    public UUID getId();

    public long getTxId();

    /**
     * Return the current state of the transaction
     *
     * @return
     */
    public TxState getState();

    /**
     * Set the state of this transaction
     *
     * @param theState
     */
    public void setState(TxState theState);
}
