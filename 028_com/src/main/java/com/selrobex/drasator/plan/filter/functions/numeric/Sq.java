/*
 * Squares one numeric literal with Math.pow and exponent 2, and wraps the double result as a
 * literal in ValueOrError. Non-numeric input, and arithmetic or number-format exceptions, give
 * Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the square of the argument.</p>
 *
 */
public final class Sq extends AbstractFunction implements MathFunction{

	public Sq() {
		super(1, LeviathanFunctions.sq.toString());
	}

	private Sq(final Sq expr) {
		super(expr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			// Only numeric literals reach the cast below.
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			final Literal aArg = (Literal) args[0];

			// 3 gives 9.0 and -3 also gives 9.0; values beyond about 1.34e154 in magnitude
			// overflow to infinity.
			return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aArg), 2)));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		// Also serves as the op string through getOpString.
		return "sq";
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
	public Sq copy() {
		return new Sq(this);
	}
}
