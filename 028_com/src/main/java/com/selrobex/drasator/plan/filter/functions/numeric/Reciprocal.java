/*
 * Computes 1 divided by a single numeric literal argument and wraps the result as a literal in
 * ValueOrError. Non-numeric input, and arithmetic or number-format exceptions, both produce Error.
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
 * <p>Returns the reciprocal of the argument. </p>
 *
 */
public final class Reciprocal extends AbstractFunction implements MathFunction{

	public Reciprocal() {
		super(1, LeviathanFunctions.reciprocal.toString());
	}

	private Reciprocal(final Reciprocal expr) {
		super(expr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			// Only numeric literals pass this check; anything else returns Error before the cast
			// below.
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			final Literal aArg = (Literal) args[0];

			// An argument of 4 gives 0.25; dividing by a double zero yields infinity under Java
			// floating-point rules instead of throwing.
			return ValueOrError.General.of(Values.literal(1 / Literal.doubleValue(aArg)));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		// Returned by getOpString as well.
		return "reciprocal";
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
	public Reciprocal copy() {
		return new Reciprocal(this);
	}
}
