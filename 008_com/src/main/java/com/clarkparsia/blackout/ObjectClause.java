package com.clarkparsia.blackout;

/**
 * Interface for logical clauses that maintain the original corresponding object to which it has translated.
 */
public interface ObjectClause<T>  extends Clause {

	/**
	 * Returns the original object corresponding to the axiom
	 * @return the original object corresponding to the axiom
	 */
	public T original();
}
