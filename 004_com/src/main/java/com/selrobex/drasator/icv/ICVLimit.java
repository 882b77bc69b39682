package com.selrobex.drasator.icv;

/**
 * The limits of ICV operations: how many constraints a database may hold and whether constraints may be given
 * from outside the database.
 */
public interface ICVLimit {

	/**
	 * @return the largest number of constraints a database may hold
	 */
	int getConstraintSizeLimit();

	/**
	 * @return whether constraints not stored in the database may be used for validation
	 */
	boolean getAllowExternalConstraints();
}
