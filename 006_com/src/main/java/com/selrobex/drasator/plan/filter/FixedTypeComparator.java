package com.selrobex.drasator.plan.filter;

import org.openrdf.model.Literal;

/**
 * <p>
 * A comparator that compares assuming a fixed type of literal comparison is needed.
 * </p>
 */
interface FixedTypeComparator {

	/**
	 * Compares the values indicated by theLeft and theRight.
	 * 
	 * @param theLeft
	 * @param theRight
	 * @throws IllegalArgumentException
	 *             if the Literals can't be converted to the fixed type
	 */
	public int compare(final Literal theLeft, final Literal theRight) throws ValueProviderException;
}
