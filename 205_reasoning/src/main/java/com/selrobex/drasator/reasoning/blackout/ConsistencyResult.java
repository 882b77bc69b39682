package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.reasoning.Proof;

/**
 * An interface specifying the result of a consistency check.
 */
public interface ConsistencyResult {
	/**
	 * Returns {@code true} if a consistency check has been computed
	 * 
	 * @return {@code true} if a consistency check has already been computed
	 */
	boolean isKnown();

	/**
	 * Returns {@code true} if the KB is consistent
	 * 
	 * @throws IllegalStateException
	 *             if the consistency of the KB is not known.
	 * @return {@code true} if the KB is consistent.
	 */
	boolean isConsistent() throws IllegalStateException;

	/**
	 * Returns the result as a Boolean, or null when the check has not been computed, instead of
	 * throwing as isConsistent() does.
	 */
	Boolean asBoolean();

	/**
	 * Returns an explanation for why the KB is not consistent
	 * 
	 * @throws IllegalStateException
	 *             if the consistency of the KB is not known
	 * @return an explanation for the inconsistency
	 */
	Proof explain() throws IllegalStateException;
}
