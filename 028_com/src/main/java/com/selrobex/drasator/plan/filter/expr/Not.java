/*
 * Logical negation: the argument is evaluated, an error stays Error, and any other value is
 * reduced to its effective boolean value through EvalUtil.ebv and negated.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * <b>!</b> logical NOT
 */
public final class Not extends AbstractExpression {
	public Not(Expression theArg) {
		super(theArg);
	}

	Not(Not theNot) {
		super(theNot);
	}

	@Override
	public String toString() {
		return "Not(" + getArg() + ")";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		ValueOrError aArgResult = getArg().evaluate(theSoln);

		// The error check comes before ebv, so an erroring argument never reaches neg. For
		// example, an argument that is true gives False, and one that is false gives True.
		if (aArgResult.isError()) {
			return ValueOrError.Boolean.Error;
		}
		else {
			return EvalUtil.ebv(aArgResult).neg();
		}
	}

	@Override
	public Not copy() {
		return new Not(this);
	}

	@Override
	public Expression getArg() {
		return super.getArg();
	}
}
