package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Listening for various types of transaction events.
 *
 */
public interface TransactionStateListener {
    /**
     * The transaction associated with this listener.
     *
     * @return See brief.
     */
    @Nonnull
    Txn getAssociatedTransaction();

    /**
     * Associated transaction has been rolled back
     */
    default void onRollback() throws IOException{

    }

    /**
     * The associated transaction has been committed.
     *
     * @throws IOException If there is an error handling the commit.
     */
    default void onCommit() throws IOException {

    }

    /**
     * The associated transaction has been upgraded from read-only to writable.
     *
     * @throws IOException If there is an error handling the upgrade.
     */
    default void onUpgradeToWritable() throws IOException {

    }
}
