package com.selrobex.drasator.icv;

import com.selrobex.drasator.DrasatorException;

/**
 * Storage for one database's integrity constraints. The mutating and reading methods throw
 * DrasatorException. isOpen and getLimit throw nothing, so callers can check the state and the
 * license limits without handling it.
 */
public interface ConstraintDb extends AutoCloseable {

	/**
	 * Add the specified constraints to the constraint database.
	 *
	 * @param theConstraints the constraints
	 * @throws DrasatorException
	 */
	void addConstraints(Iterable<Constraint> theConstraints) throws DrasatorException;

	/**
	 * Remove the specified constraints from the constraint database.
	 *
	 * @param theConstraints the constraints
	 * @throws DrasatorException
	 */
	void removeConstraints(Iterable<Constraint> theConstraints) throws DrasatorException;

	/**
	 * Remove all constraints from the constraint database.
	 *
	 * @throws DrasatorException
	 */
	void clearConstraints() throws DrasatorException;

	/**
	 * Remove all constraints and decommission the constraint database, as when its database is
	 * dropped.
	 *
	 * @throws DrasatorException
	 */
	void drop() throws DrasatorException;

	/**
	 * Get all the constraints in the database.
	 *
	 * @return the constraints
	 * @throws DrasatorException
	 */
	Iterable<Constraint> getConstraints() throws DrasatorException;

	/**
	 * Close the constraint database.
	 *
	 * @throws DrasatorException
	 */
	@Override
	void close() throws DrasatorException;

	/**
	 * Returns {@code true} if the constraint database is open.
	 *
	 * @return {@code true} if the db is open
	 */
	boolean isOpen();

	/**
	 * Get the limits of this constraint database.
	 *
	 * @return the limits
	 */
	ICVLimit getLimit();

}
