package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;

import java.util.Optional;

public interface RecoveryContext {

	/**
	 * Replay skips a branch whose resource returns false here. The other recovery paths call join
	 * without asking first.
	 */
	boolean hasResource(byte[] theResourceId);

	/**
	 * Join a specified transaction to a resource.
	 * <p>
	 * This models the begin_tx method defined in the xa resource.  Allows the resource to be associated with the appropriate transactional context allowing the undo and redo operations
	 * to occur.
	 * </p>
	 * @param theResourceId the resource to enlist
	 * @param theTransaction the transaction to join to the resource.
	 * @throws RecoveryContextException
	 * @throws IllegalTransactionStateException
	 * @throws FatalException
	 * @throws HeuristicRollbackException
	 */
	void join(final byte[] theResourceId, final Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException;

	/**
	 * Empty means the builder's RollbackFailurePolicy applies. MustRollback marks the branch for
	 * undo, and an exception thrown here fails recovery of the whole transaction.
	 */
	Optional<RollbackFailurePolicy> getRollbackPolicyForResource(final byte[] theResourceId);

	/**
	 * Execute the redo events to commit the change to a resource.
	 * <p>
	 * May assume that the resource is ready to apply the changes, eg in a transaction, possibly the same trasnaction as passed to begin_tx as a default.
	 * </p>
	 * @param theResourceId
	 * @param theChanges
	 */
	void redo(final byte[] theResourceId, Iterable<TransactionData> theChanges) throws RecoveryContextException;

	/**
	 * Execute the undo event streams against the resource required to rollback the transaction.
	 * <p>
	 * May assume that the resource is ready to perform the rollback, eg in a transaction, possibly the same trasnaction as passed to begin_tx as a default.
	 * </p>
	 * @param theId
	 * @param theChanges
	 */
	void undo(final byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException;
}
