package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.List;

/**
 * A node in a filter expression tree. Visitors dispatch through accept, and replaceArg and setArgs
 * rewrite the tree in place.
 */
public interface Expression extends Copyable<Expression> {

	void accept(ExpressionVisitor theVisitor);

	/**
	 * Evaluates this expression against the provided solution.
	 */
	ValueOrError evaluate(ValueSolution theSolution);

	/**
	 * Replace a subexpression, which might be just a parameter.
	 *
	 * @param theCurrent the current term
	 * @param theNew     the replacing term
	 */
	void replaceArg(Expression theCurrent, Expression theNew);

	void setArgs(List<Expression> theArgs);

	List<Expression> getArgs();
}
