package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

/**
 * An operator that combines the solutions of two suboperators.
 */
public interface JoinOperator extends BinaryOperator {

	/**
	 * BaseOperatorVisitor visits the left argument before the right one.
	 */
	boolean isOuter();

	/**
	 * The join condition, also called a <em>join filter</em>.
	 */
	Expression getCondition();
}
