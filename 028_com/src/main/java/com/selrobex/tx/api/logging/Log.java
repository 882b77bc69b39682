package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.util.UUID;

/**
 * Interface for the definition of a log.  You should use {@link com.selrobex.tx.api.logging.Log.Builder} for
 * building a log.
 */
public interface Log extends Closeable, Iterable<Log.MasterTx> {

	/**
	 * Narrows Closeable.close to throw no checked exception, so callers of a Log never handle
	 * IOException on close.
	 */
	void close();

	/**
	 * A builder is itself a LogHandler, so a reader such as DiskTxLogs.read can fill it before
	 * build() is called.
	 */
	interface Builder extends LogHandler, Closeable {

		/**
		 * Mark this builder as performing a "lax" build, e.g not taking special actions if there are inconsistencies
		 * in the log.  This is useful for repair utilities.
		 *
		 * @return this builder
		 */
		Builder lax();

		/**
		 * PrintLog calls this again after a failed read to get partial information, so a lax
		 * builder must still build from whatever it was given.
		 */
		Log build() throws InconsistentLogException;

		/**
		 * Like Log.close, declared without IOException.
		 */
		void close();
	}

	/**
	 * Get a single master transaction from the log based on the UUID of the transaction
	 *
	 * @param theId the UUID for the transaction to fetch
	 * @return the transaction or {@link com.google.common.base.Optional#absent()} if one is not found
	 */
	Optional<MasterTx> get(UUID theId);

	/**
	 * Return the transaction (Master or Branch transaction) for the provided transaction identifier.
	 *
	 * @param theId the transaction identifier
	 * @return the transaction or {@link com.google.common.base.Optional#absent()} if one is not found
	 */
	<T extends Tx> Optional<T> get(long theId);

	/**
	 * Return a filtered log which only has those transactions which match the filter.
	 * 
	 * @param thePredicate the predicate 
	 * @return the filtered log
	 */
	Log filter(Predicate<MasterTx> thePredicate);

	/**
	 * Provides access to the context represented in the transaction log.
	 */
	interface Tx {
		/**
		 * Tx carries only the completion flags; the separate "initiated" flags exist on MasterTx
		 * alone.
		 */
		boolean isPrepared();

		boolean isCommitted();

		boolean isRolledBack();

		boolean isComplete();

		/**
		 * Return true if this transaction is "recoverable", that it is eligible for recovery
		 *
		 * @return true if the transaction is eligible for recovery, false otherwise
		 */
		boolean isRecoverable();

		/**
		 * Return the id of this transaction
		 *
		 * @return return the id of this transaction
		 */
		long getTxId();
	}

	/**
	 * The representation of a branch transaction in the log
	 */
	interface BranchTx extends Tx {
		/**
		 * Get the id of the the resource used in this branch transaction
		 */
		byte[] getResourceId();

		/**
		 * Get the changes in this branch which were recorded into the log, if no changes are found then result
		 * will be empty.
		 * <b>Note:</b> if {@link #hasAllChanges()} returns false then there are changes in the log which
		 * have not been read from disk.
		 *
		 * @return the changes which were recorded to the log
		 */
		Iterable<TransactionData> getChanges();

		/**
		 * Return whether all the changes of this branch are available via {@link #getChanges()}
		 *
		 * @return true if all changes are available, false otherwise
		 */
		boolean hasAllChanges();
	}

	/**
	 * A master transaction has two identifiers, the UUID from getId and the numeric getTxId from
	 * Tx, and Log.get has an overload for each.
	 */
	interface MasterTx extends Tx {
		/**
		 * Return the Id of this master transaction
		 * @return the id of this transaction
		 */
		UUID getId();

		/**
		 * Kept apart from isPrepared, isCommitted and isRolledBack, so a phase can be reported as
		 * started without being reported as finished.
		 */
		boolean isPrepareInitiated();

		boolean isCommitInitiated();

		boolean isRollbackInitiated();

		/**
		 * Same signature as Tx.isComplete, so one implementation serves both.
		 */
		boolean isComplete();

		/**
		 * When the transaction started
		 *
		 * @return when the transaction started
		 */
		long getTime();

		/**
		 * Return the branch transactions for this transaction
		 *
		 * @return the branch transaction identifiers for this transaction
		 */
		ImmutableList<Long> getBranches();
	}
}
