/*
 * Computes the hyperbolic sine of one numeric literal with Math.sinh and wraps the double result
 * as a literal in ValueOrError. Non-numeric input, and arithmetic or number-format exceptions,
 * give Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the hyperbolic sine of the size of the argument.</p>
 *
 */
public final class Sinh extends AbstractFunction implements MathFunction {

	public Sinh() {
		// Two names refer to this function; the leading 1 matches the single argument that is
		// read.
		super(1, DrasatorFunctions.sinh.toString(), "tag:drasator:api:sinh");
	}

    private Sinh(final Sinh expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			final Literal aArg = (Literal) args[0];

			// sinh(0) is 0.0; for large magnitudes Math.sinh overflows to positive or negative
			// infinity instead of throwing.
			return ValueOrError.General.of(Values.literal(Math.sinh(Literal.doubleValue(aArg))));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "sinh";
	}

	@Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

	@Override
	public Sinh copy() {
		return new Sinh(this);
	}
}
