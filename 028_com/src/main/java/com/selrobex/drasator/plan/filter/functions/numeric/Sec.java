/*
 * Computes the secant of one numeric literal in radians as 1 / cos(x) and wraps the result as a
 * literal in ValueOrError. Non-numeric input, and arithmetic or number-format exceptions, give
 * Error. The class also supplies its name, visitor dispatch and copying.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the secant of the argument (taken as radians).</p>
 *
 */
public final class Sec extends AbstractFunction implements MathFunction {

	public Sec() {
		super(1, LeviathanFunctions.sec.toString());
	}

	public Sec(final Expression arg) {
		this();
		// Wraps the single operand in a new list handed to setArgs.
		setArgs(Lists.newArrayList(arg));
	}

    private Sec(final Sec expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			final Literal aArg = (Literal) args[0];

			// x = 0 gives 1 / 1 = 1.0; near pi/2 the cosine is a tiny nonzero double, so the
			// result grows very large.
			return ValueOrError.General.of(Values.literal(1 / Math.cos(Literal.doubleValue(aArg))));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "sec";
	}

	@Override
	public String getOpString() {
		return toString();
	}

	@Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

	@Override
	public Sec copy() {
		return new Sec(this);
	}
}
