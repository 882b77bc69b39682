package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * A collection of {@link Txn} which are currently considered 'active' until they are either committed or rolled-back.
 *
 */
public interface ActiveTransactionSet {

	/**
	 * Returns true if the given transaction is active.
	 *
	 * @param   txn              the (non-null) transaction to query for.
	 *
	 * @return  {@code true} if the given transaction is currently considered 'active' within the set.
	 */
	boolean isActive(Txn txn);

	/**
	 * Returns the transaction with the smallest begin-time-stamp in this oracle.
	 *
	 * @return  The minimum active transaction. If no such transaction exists, a placeholder {@code Txn} with a negative begin timestamp is returned;
	 * this method will not return {@code null}.
	 *
	 * @throws IOException  On failure.
	 */
	Txn minimumActiveTransaction() throws IOException;

	/**
	 * Add a {@link TransactionStateListener} to listen to state changes in the given Txn.  If the associated transaction is no longer active, the listener is
	 * notified immediately; otherwise it is attached to receive later notifications.
	 *
	 * @param   theStateListener The {@link TransactionStateListener} to register for notifications.
	 * @param   theIsSynchronous Whether to attach the listener for synchronous notification.
	 *
	 * @throws IOException  On failure.
	 */
	void registerStateListener(TransactionStateListener theStateListener, boolean theIsSynchronous) throws IOException;

	/**
	 * A convenience method for clients to unregister state listeners that no longer wish to receive updates from the {@link TransactionOracle}.
	 *
	 * @param   theStateListener The {@link TransactionStateListener} to unregister.
	 */
	void unregisterStateListener(TransactionStateListener theStateListener);
}
