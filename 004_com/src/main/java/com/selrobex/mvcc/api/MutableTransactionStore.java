package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * An mutable transaction store.  Allows for transactions in the store to be written and updated.
 *
 */
public interface MutableTransactionStore extends TransactionStore {

	/**
	 * Record a new transaction in the store in the active state.  Shorthand for recordNewTxn(theTs, SNAPSHOT_ISOLATION, true)
	 *
	 * @param   theTs            The begin timestamp of the new transaction to be recorded.
	 *
	 * @return  A new writable active transaction.
	 *
	 * @throws IOException On failure.
	 */
	default Txn recordNewTxn(long theTs) throws IOException {
		// Writable at snapshot isolation. SimpleOracle.beginTransaction uses this form, so the
		// store records SNAPSHOT_ISOLATION whatever level the transaction was begun with.
		return recordNewTxn(theTs, IsolationLevel.SNAPSHOT_ISOLATION, true);
	}

	/**
	 * Record a new transaction in the store in the active state.
	 *
	 * @param   theTs            The begin timestamp of the new transaction to be recorded.
	 * @param   theWritable      Whether the transaction should be writable.
	 *
	 * @return  A new active transaction matching the parameters.
	 *
	 * @throws IOException On failure.
	 */
	default Txn recordNewTxn(long theTs, boolean theWritable) throws IOException {
		// The level is fixed at SNAPSHOT_ISOLATION; only writability varies.
		// SimpleOracle.upgradeToWritable calls this with true, so an upgraded entry is also stored
		// at snapshot isolation. All shorthands funnel into the three-argument form, which is the
		// only one an implementation must provide.
		return recordNewTxn(theTs, IsolationLevel.SNAPSHOT_ISOLATION, theWritable);
	}

	/**
	 * Record a new transaction in the store in the active state.
	 *
	 * @param   theTs            The begin timestamp of the new transaction to be recorded.
	 * @param   theLevel         The {@link IsolationLevel} of the generated transaction.
	 *
	 * @return  A new writable transaction in the active state.
	 *
	 * @throws IOException On failure.
	 */
	default Txn recordNewTxn(long theTs, IsolationLevel theLevel) throws IOException {
		// Writability is fixed to true; read-only entries need the three-argument form.
		return recordNewTxn(theTs, theLevel, true);
	}

	/**
	 * Record a new transaction in the store in the active state.
	 *
	 * @param   theTs            The begin timestamp of the new transaction to be recorded.
	 * @param   theLevel         The {@link IsolationLevel} of the generated transaction.
	 * @param   theIsWritable    Whether the transaction should be writable.
	 *
	 * @return  A new active transaction matching the parameters.
	 *
	 * @throws IOException On failure.
	 */
	Txn recordNewTxn(long theTs, IsolationLevel theLevel, boolean theIsWritable) throws IOException;

	/**
	 * Record a completed transaction in the store. This may be a committed or rolled-back transaction.
	 *
	 * @param   theTxn  The completed transaction to be recorded.
	 *
	 * @throws IOException On failure.
	 */
	void recordNewTxn(Txn theTxn) throws IOException;

	/**
	 * Updates the state of the given transaction's entry in the store to committed, with the given commit timestamp.
	 *
	 * @param   theTxnId       The begin timestamp for the transaction being updated.
	 * @param   theCommitTs    The commit timestamp for the transaction being updated.
	 *
	 * @throws IOException On failure.
	 */
	void commit(long theTxnId, long theCommitTs) throws IOException;

	/**
	 * Updates the state of the given transaction's entry in the store to rolled back.
	 *
	 * @param   theBeginTs     The begin timestamp for the transaction being rolled back.
	 *
	 * @throws IOException On failure.
	 */
	void rollback(long theBeginTs) throws IOException;
	
}
