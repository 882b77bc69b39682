package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.google.common.annotations.VisibleForTesting;
import com.drasator.stark.Statement;

import java.util.Collection;

/**
 * <p>
 * Provides the actual logic for staging changes and pushing pending changes, either immediately or asynchronously.
 * </p>
 */
public interface ChangeCollector {

	/**
	 * Forces the flushing of the queued pending changes
	 * 
	 * @return the result of pushing the changes
	 */
	public CommitResult pushOutstanding(boolean theIsShutdown) throws DrasatorException;

	/**
	 * Cleanup any outstanding changes that have occurred.
	 * 
	 * @param theSuccess
	 *            if the transaction was successful or not
	 */
	void cleanupPendingChanges(boolean theSuccess);

	/**
	 * Pushes pending changes only when the implementation decides a push is needed.
	 */
	void pushOutstandingIfNecessary() throws DrasatorException;

	/**
	 * Exposed for tests. Returns the staged changes, each tagged with its change type.
	 */
	@VisibleForTesting
	public ChangeList<ConnectionChangeType, Object> getPendingChanges();

	/**
	 * Each apply overload stages a change of the given type rather than sending it immediately.
	 */
	void apply(ConnectionChangeType theChangeType, Statement theStmt) throws DrasatorException;

	void apply(ConnectionChangeType theChangeType, Collection<Statement> theStmts) throws DrasatorException;

	void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException;
}
