package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;

/**
 * Iteration over {@link com.selrobex.drasator.plan.eval.operator.Solution solutions}
 *
 */
public interface SolutionIteration extends Iteration<Solution, OperatorException> {

	/**
	 * Return the type of sort on this iteration
	 *
	 * @return
	 */
	SortType getSortType();
}
