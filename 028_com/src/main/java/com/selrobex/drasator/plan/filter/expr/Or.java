/*
 * Logical OR with error handling in which True on either side wins, even over an error on the
 * other side. Both sides are reduced with EvalUtil.ebv, and the second side is evaluated only when
 * the first is not True. The class implements AllowsUnboundVariables.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

/**
 * <p>Logical OR</p>
 */
public final class Or extends AbstractExpression implements AllowsUnboundVariables {
	public Or(Expression theLeftArg, Expression theRightArg) {
		super(theLeftArg, theRightArg);
	}

	private Or(Or theOr) {
		super(theOr);
	}

	@Override
	public String toString() {
		return "Or(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {

		final ValueOrError.Boolean aFirst = EvalUtil.ebv(getFirstArg().evaluate(theSoln));

		// Outcomes: first True gives True without evaluating the second; first False gives the ebv
		// of the second; first Error with second True gives True; first Error with second False or
		// Error gives Error.
		switch (aFirst) {
			case True:
				return ValueOrError.Boolean.True;
			case False:
				return EvalUtil.ebv(getSecondArg().evaluate(theSoln));
			case Error:
			// The default branch treats any other value the same as Error.
			default:
				if (EvalUtil.ebv(getSecondArg().evaluate(theSoln)).isTrue()) {
					return ValueOrError.Boolean.True;
				}
				else {
					return ValueOrError.Boolean.Error;
				}
		}
	}

	@Override
	public Or copy() {
		return new Or(this);
	}

	@Override
	public Expression getFirstArg() {
		return super.getFirstArg();
	}

	@Override
	public Expression getSecondArg() {
		return super.getSecondArg();
	}
}
