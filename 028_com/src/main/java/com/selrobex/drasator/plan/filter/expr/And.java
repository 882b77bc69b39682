/*
 * Evaluates a logical AND of two child expressions using their effective boolean values, and
 * absorbs an error on the left side when the right side is false. The left argument is always
 * evaluated first. The right argument is evaluated only when the left one is not false.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * A boolean AND of two expressions
 */
public final class And extends AbstractExpression {
	public And(Expression theLeftArg, Expression theRightArg) {
		super(theLeftArg, theRightArg);
	}

	public And(And theAnd) {
		super(theAnd);
	}

	@Override
	public String toString() {
		return "And(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theSolution) {
		// The left side is true: the right side's effective boolean value passes through
		// unchanged, error included. The left side is an error: a false right side gives False,
		// and a true right side gives Error.
		switch (EvalUtil.ebv(getFirstArg().evaluate(theSolution))) {
			case True:
				return EvalUtil.ebv(getSecondArg().evaluate(theSolution));
			case False:
				return ValueOrError.Boolean.False;
			default:
				// Error, handle ebv(arg2) == false
				return EvalUtil.ebv(getSecondArg().evaluate(theSolution)).isFalse() ? ValueOrError.Boolean.False : ValueOrError.Boolean.Error;
		}
	}

	@Override
	public And copy() {
		return new And(this);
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
