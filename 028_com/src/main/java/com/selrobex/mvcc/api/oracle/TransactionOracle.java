package com.selrobex.mvcc.api.oracle;

import com.selrobex.common.base.Disposable;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * <p>
 * Interface specification of a transactional oracle, often simply termed an 'oracle'.  This interface is a
 * transitive interface including all the methods of {@linkplain TransactionStore} and {@linkplain ActiveTransactionSet}.
 * </p>
 * <p>
 * This interface is designed around the general observation that while MVCC systems are exceptionally flexible,
 * but cannot be trivially designed around a single model.  Consequentially, the transaction system can control visibility requires
 * in order to fulfill the various transaction isolation levels specifically, while the interface should be designed such that
 * the methods can be called almost arbitrarily with no expectation of particular order.
 * </p>
 *
 */
public interface TransactionOracle extends TransactionStore, Disposable, ActiveTransactionSet {

	/**
	 * The default isolation level this system will initialize to
	 */
	IsolationLevel DEFAULT_ISOLATION_LEVEL = IsolationLevel.SNAPSHOT_ISOLATION;

	/**
	 * Begins a new transaction.  The returned object may be passed to other methods.
	 *
	 * @param writable If true, the transaction is certain to modify the underlying data store.  If false, the transaction is known not to modify the underlying store. If in doubt pass true.
	 * @return
	 */
	default Txn beginTransaction(boolean writable) throws IOException {
		// Callers that pass only the writable flag get DEFAULT_ISOLATION_LEVEL, which is snapshot
		// isolation, so changing that constant changes every such transaction at once. When unsure
		// whether the transaction will write, pass true; a transaction begun read-only has to go
		// through upgradeToWritable before it can be used for overwrites.
		return beginTransaction(writable, DEFAULT_ISOLATION_LEVEL);
	}

	/**
	 * Begins a new transaction.  The returned object may be passed to other methods.  If the caller is certain the transaction will write, {@code writable} should be set
	 * to true.
	 *
	 * @param writable   If true, the transaction is certain to modify the underlying data store.  If false, the transaction is known not to modify the underlying store. If in doubt pass true.
	 * @param isolationLevel Isolation level of the transaction
	 * @return
	 */
	Txn beginTransaction(boolean writable, IsolationLevel isolationLevel) throws IOException;

	/**
	 * <p>
	 * A Non-Protected upgrade operation that takes a transaction and creates a writable equivalent with the same txn ID values as the original.  This transaction may then be endorsed
	 * in overwrite operations which require the transaction which was created to be writable.
	 * </p>
	 * <p>
	 * This method does NOT invalidate the original read-only transaction.  It is thus up to the caller to either commit or rollback the writable transaction, or to ensure the readonly
	 * transaction is terminated whenever the writable transaction is terminated.
	 * </p>
	 * @return
	 */
	Txn upgradeToWritable(Txn theTxn) throws IOException;

	/**
	 * Try to commit the given transaction.  This may or may not succeed depending on
	 * system state.
	 *
	 * @param theTxn
	 * @return
	 */
	long commit(Txn theTxn) throws IOException;

	/**
	 * Rollback the given transaction.
	 *
	 * @param theTxn
	 */
	void rollback(Txn theTxn) throws IOException;

	/**
	 * The default yields an empty string so that implementations without diagnostic tracking need
	 * not override it. SimpleOracle overrides it to list the stack traces it recorded for each
	 * active begin timestamp.
	 */
	default String showActive() {
		return "";
	}
}
