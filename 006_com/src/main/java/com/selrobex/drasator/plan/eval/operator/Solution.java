package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;

/**
 * A single stream entry, a single item produced by an operator and read by the next via a pipeline.
 *
 */
public interface Solution extends Copyable<Solution> {

	/**
	 * An unbound or unknown value for a variable binding
	 */
	long ANY = 0L;

	void clear();

	/**
	 * Return the value stored in the binding at the given index
	 *
	 * @param column the index of the binding to return
	 * @return the value at the given index
	 */
	long get(int column);

	/**
	 * Return the number of bindings in this solution
	 *
	 * @return the number of bindings in this solution
	 */
	int size();

	/**
	 * Takes the same two solutions as setJoin, which assumes they can be joined; this one returns
	 * a boolean instead.
	 */
	boolean join(Solution a, Solution b);

	/**
	 * Writes the values from the two other solutions into this solution, assuming that they can be joined.
	 *
	 * @param a a solution which can be joined with {@code b}
	 * @param b a solution which can be joined with {@code a}
	 */
	void setJoin(Solution a, Solution b);

	/**
	 * Writing ANY (0) makes the column read back as unbound, since 0 is the unbound marker.
	 */
	void set(int column, long value);

	Solution copy();

	@Deprecated
	void set(Solution solution);

	boolean canJoin(Solution solution);

	void setMultiplicity(long multiplicity);

	long getMultiplicity();

	Solution getNext();

	void setNext(Solution solution);

	/**
	 * Return the value associated with the expression for this solution
	 *
	 * @return the value
	 */
	long getValue();

	/**
	 * Write the value associated with the expression for this solution
	 *
	 * @param theValue the mapped value for this solution
	 */
	void setValue(long theValue);
}
