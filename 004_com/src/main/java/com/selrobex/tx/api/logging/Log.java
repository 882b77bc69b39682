package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Logical interface of a transaction log
 *
 */
public interface Log extends Closeable, Iterable<Log.MasterTx> {
	/**
	 * Close the log; this may or may not also close any underlying files, etc which is depended on the specific implemention
	 */
	@Override
	public void close();

	/**
	 * Get the transaction with the given UUID, if there is one and return as an optional.
	 */
	public Optional<MasterTx> get(UUID theId);

	/**
	 * Get the tx with the given log id; depending on the log implementation this may be a {@link com.selrobex.tx.api.logging.Log.MasterTx} or a {@link com.selrobex.tx.api.logging.Log.BranchTx}
	 */
	public <T extends Tx> Optional<T> get(long theId);

	/**
	 * Filter the log based on the given predicate and return the new view of the filtered log.  This must explictly support not
	 * returning any results, and thus not nullable.
	 *
	 * @param thePredicate the predicate to filter the master records on
	 * @return the new filtered view of the log
	 */
	public Log filter(Predicate<MasterTx> thePredicate);

	/**
	 * Interface for objects which are capable of building a transaction log.
	 */
	public interface Builder extends LogHandler, Closeable {

		/**
		 * Set the builder to be lax; meaning it will skip cases when a log inconsistency acrues instead of raising an
		 * exception.
		 */
		public Builder lax();

		/**
		 * Set the builder to be quiet; meaning that it will not print any errors to std error or std out, the client will need to rollback
		 * on their own.
		 */
		public Builder quiet();

		/**
		 * Build the log
		 */
		public Log build() throws InconsistentLogException;

		/**
		 * Meant to cleanup anything which is lingering from the intermediate building of the log e.g. temporary files, etc.
		 */
		public void close();
	}

	/**
	 * Base interface for a transaction in the log
	 */
	public interface Tx {
		/**
		 * The three outcome flags report finished steps; the MasterTx "initiated" flags report
		 * only that a step was begun.
		 */
		public boolean isPrepared();
		public boolean isCommitted();
		public boolean isRolledBack();
		
		/**
		 * Complete is judged on its own and is not derived from the three outcome flags.
		 */
		public boolean isComplete();

		/**
		 * Return whether the transaction is in a state which is recoverable, meaning that either the log
		 * is in an incomplete state for this transaction or it contains updates that should be applied but has not
		 * yet done so.
		 */
		public boolean isRecoverable();

		/**
		 * This is the transaction id, not the log id used by get(long).
		 */
		public long getTxId();
	}

	/**
	 * Representation of a higher level transaction in the log; this is a transaction event which was reported by a {@link TransactionalResource}
	 * instance.  This may or may not be a complete upate/change.
	 */
	public interface BranchTx extends Tx {
		/**
		 * Return the identifier of the resource which produced this change
		 */
		public byte[] getResourceId();

		/**
		 * Return the changes the branch recorded
		 */
		public Iterable<TransactionData> getChanges();

		/**
		 * Return whether or not the branch has all (complete) changes in it
		 */
		public boolean hasAllChanges();
	}

	/**
	 * Representation of a master transaction in the log; this is the initial coordinator in the tx and all it's associated branches.
	 * <p>
	 * Please note that although the transaction itself might be complete it is possible that not all the changes related to the
	 * transaction will be included in the log if changes from a branch are spread across multiple log records.  This is expected
	 * for large result sets but needs to be accounted for.  This will need to be handled by 
	 * {@link com.selrobex.tx.api.TransactionalResource} and {@link com.selrobex.tx.api.TransactionListener} implementations by lazily
	 * loading any needed changes.
	 *
	 */
	public interface MasterTx extends Tx {
		/**
		 * Return the UUID associated with this transaction
		 */
		public UUID getId();

		/**
		 * Return whether or not prepare was called on this transaction; this does *NOT* mean that prepare
		 * finished, that is reported via isPrepared.
		 */
		public boolean isPrepareInitiated();

		/**
		 * Return whether or not commit was called on this transaction; this does *NOT* mean that commit
		 * finished, that is reported via isCommitted.
		 */
		public boolean isCommitInitiated();

		/**
		 * Return whether or not rollback was called on this transaction; this does *NOT* mean that rollback
		 * finished, that is reported via isRolledBack.
		 */
		public boolean isRollbackInitiated();

		/**
		 * Return whether the transaction is complete or not.
		 */
		public boolean isComplete();

		/**
		 * Return the time the master transaction was started.  This might differ from currentTimeMillis == foo since there might be a delay
		 * between the real transaction and logging it.
		 */
		public long getTime();

		/**
		 * These are log ids of branch records; get(long) on each yields the BranchTx.
		 */
		public ImmutableList<Long> getBranches();
	}
}
