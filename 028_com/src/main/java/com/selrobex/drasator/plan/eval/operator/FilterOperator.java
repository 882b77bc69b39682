package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

/**
 * An operator that filters solutions based on the result of an {@link Expression}.
 */
public interface FilterOperator extends UnaryOperator {

	/**
	 * BaseOperatorVisitor visits the argument but never this expression.
	 */
	Expression getConstraint();
}
