package com.selrobex.drasator.plan.eval.operator;

/**
 * Iteration over {@link Solution solutions} which can reset itself, starting from the beginning.
 */
public interface ResetableSolutionIteration extends SolutionIteration {

	/**
	 * Reset the iteration to the beginning
	 */
	void reset() throws OperatorException;
}
