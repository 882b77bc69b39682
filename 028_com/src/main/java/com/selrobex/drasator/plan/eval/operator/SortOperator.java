package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator that sorts the solutions of its argument on one variable.
 */
public interface SortOperator extends UnaryOperator {

	/**
	 * The variable the solutions are sorted on.
	 */
	int getSortKey();
}
