package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

/**
 * Represents the logical OR operation.
 */
public final class Or extends AbstractExpression implements AllowsUnboundVariables {

	/**
	 * Create the Or node for the given input
	 *
	 * @param theLeftArg
	 *            the left side of the expression
	 * @param theRightArg
	 *            the right side of the expression
	 */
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
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	/**
	 * Three-valued OR over effective boolean values: True beats an error, while False with an
	 * error stays an error.
	 */
	@Override
    public ValueOrError.Boolean evaluate(ValueSolution theSoln) {
		ValueOrError.Boolean aFirst = EvalUtil.ebv(getFirstArg().evaluate(theSoln));
        switch (aFirst) {

            case True:
                return ValueOrError.Boolean.True;
            case False:
                // With a False left side the right side's value is the result, Error included.
                return EvalUtil.ebv(getSecondArg().evaluate(theSoln));
            default:
                // The right side is still evaluated after a left error, because a True there
                // decides the result.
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
