package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;

/**
 * Connection that checks the database against its integrity constraints and edits the constraint
 * set.
 */
public interface ConnectableICVConnection extends ConnectableConnection {
	/**
	 * Verify that the current database state satisfies the specified integrity constraints
	 * 
	 * @throws DrasatorException
	 * @throws HeuristicRollbackException
	 * @throws ResourceTransactionException
	 * @throws FatalException
	 */
	public void validate() throws DrasatorException, HeuristicRollbackException, ResourceTransactionException, FatalException, IllegalTransactionStateException;

	/**
	 * Add the specified constraints to this database.
	 *
	 * @param theConstraint
	 * @param theConstraints
	 * @throws DrasatorException
	 */
	public void addConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException;

	/**
	 * Remove the specified constraints from this database. At least one constraint must be given,
	 * as with addConstraint.
	 */
	public void removeConstraint(final Constraint theConstraint, final Constraint... theConstraints) throws DrasatorException;
}
