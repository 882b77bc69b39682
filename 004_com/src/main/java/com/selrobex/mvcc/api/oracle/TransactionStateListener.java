package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Listener for notification of state changes on a transaction. It is associated with a transaction at construction and
 * it informs consumers of state changes. A {@link TransactionOracle} is required to notify these to allow for consumers
 * to know when state changes on transactions have occurred.
 *
 */
public interface TransactionStateListener {

	/**
	 * Returns the associated transaction with this listener.
	 *
	 * @return  The transaction associated with this listener.
	 */
	@Nonnull
	Txn getAssociatedTransaction();

	/**
	 * Callback for the state listener that the associated transaction has been rolled back.
	 *
	 * @throws IOException On failure.
	 */
	default void onRollback() throws IOException {};
	/**
	 * Callback for the state listener that the associated transaction has been committed.
	 *
	 * @throws IOException On failure.
	 */
	default void onCommit() throws IOException {};
	/**
	 * Callback for the state listener that the associated transaction has been upgraded to writable.
	 *
	 * @throws IOException On failure.
	 */
	default void onUpgradeToWritable() throws IOException {};
	/**
	 * Callback for the state listener that the associated transaction began before the current minimum active transaction.
	 *
	 * @throws IOException On failure.
	 */
	default void minimumActiveTransactionExceeded() throws IOException {};

}
