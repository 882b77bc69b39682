package com.selrobex.drasator.plan;

/**
 * Interface for query variables.
 * 
 */
public interface Variable extends QueryTerm {

	/**
	 * Get the variable name.
	 * 
	 * @return the name.
	 */
	int getName();
}
