package com.clarkparsia.blackout;

/**
 * Chooses the atoms of a clause that resolution may act on: either the head, or some atoms of the body.
 */
interface SelectionFunction {

	/**
	 * @param theClause a clause
	 * @return the atoms of the clause selected for resolution
	 */
	SelectionInfo selectAtoms(Clause theClause);
}
