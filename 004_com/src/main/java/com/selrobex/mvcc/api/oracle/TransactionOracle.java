package com.selrobex.mvcc.api.oracle;

import com.selrobex.common.base.Disposable;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Represents an oracle for a multi-version concurrency control system. The oracle is expected to keep track of transactions in a
 * way that it will be able to notify callers when a transaction is appropriate to be cleaned up. Examples are: when a
 * transaction completes and all transactions with a lower sequence number have also completed.
 * <p>
 * Any implementation must be thread-safe.
 *
 */
public interface TransactionOracle extends TransactionStore, Disposable, ActiveTransactionSet {
	
	/**
	 * The default isolation level for new transactions.
	 */
	IsolationLevel DEFAULT_ISOLATION_LEVEL = IsolationLevel.SNAPSHOT_ISOLATION;

	/**
	 * Creates a new transaction with default isolation level.  Shorthand for beginTransaction(theIsWritable, DEFAULT_ISOLATION_LEVEL).
	 *
	 * @param   theIsWritable    Whether the transaction is writable.
	 *
	 * @return  A new transaction with the given parameters.
	 *
	 * @throws IOException  On failure.
	 */
	default Txn beginTransaction(boolean theIsWritable) throws IOException {
		// Uses SNAPSHOT_ISOLATION. In SimpleOracle a writable transaction is written to the store
		// before it is put in the active set. A listener registered in that gap can find it
		// missing from the set, and registerStateListener falls back to the store or to a
		// synthetic committed record.
		return beginTransaction(theIsWritable, DEFAULT_ISOLATION_LEVEL);
	}

	/**
	 * Creates a new transaction with the given isolation level and whether or not it is a writable transaction.
	 *
	 * @param   theIsWritable    Whether the transaction is writable.
	 * @param   theIsolationLevel The level of isolation to create the transaction with.
	 *
	 * @return  A new transaction with the given parameters.
	 *
	 * @throws IOException  On failure.
	 */
	Txn beginTransaction(boolean theIsWritable, IsolationLevel theIsolationLevel) throws IOException;

	/**
	 * Upgrades the given transaction to a writable transaction.
	 *
	 * @param   theTxn           The transaction to upgrade to writable.
	 *
	 * @return  The transaction with the same parameters as the input transaction, but identified as writable.
	 *
	 * @throws IOException  On failure.
	 */
	Txn upgradeToWritable(Txn theTxn) throws IOException;

	/**
	 * Commit the given transaction. May result in the transaction becoming visible to future transactions.
	 *
	 * @param   theTxn           The transaction being committed.
	 *
	 * @return  The commit timestamp for the transaction.
	 *
	 * @throws RuntimeException   If something goes wrong.
	 * @throws IOException  On failure.
	 */
	long commit(Txn theTxn) throws IOException;

	/**
	 * Rolls back the given transaction. The changes to the transaction are not visible to future transactions.
	 *
	 * @param   theTxn           The transaction being rolled back.
	 *
	 * @throws IOException  On failure.
	 */
	void rollback(Txn theTxn) throws IOException;
}
