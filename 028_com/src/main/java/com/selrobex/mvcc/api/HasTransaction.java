package com.selrobex.mvcc.api;

/**
 * Indicates that this object is associated with a transaction
 *
 */
public interface HasTransaction {
    /**
     * Return information about the <tt>Transaction</tt>
     * associated with this object.
     *
     * @return the associated {@link Txn}
     */
    Txn getTransaction();
}
