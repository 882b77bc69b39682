/*
 * Computes the hypotenuse from two side lengths given as literals and returns the value through
 * ValueOrError. internalEvaluate rejects non-literals and negative sides with Error before taking
 * the square root of the sum of squares. Arithmetic and number-format exceptions are also mapped
 * to Error.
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
 * <p>Returns the length of the hypotenuse of a right triangle given the
 * length of the other two sides.</p>
 *
 */
public final class Pythagoras extends AbstractFunction implements MathFunction {

	public Pythagoras() {
		super(2, LeviathanFunctions.pythagoras.toString());
	}

	private Pythagoras(final Pythagoras expr) {
		super(expr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertLiteral(args[0]) || !assertLiteral(args[1])) {
				return ValueOrError.Error;
			}

			final Literal aSideA = (Literal) args[0];
			final Literal aSideB = (Literal) args[1];

			// Either side below zero gives Error; zero itself is allowed, so (0, 5) yields 5.0.
			if (Literal.doubleValue(aSideA) < 0.0 || Literal.doubleValue(aSideB) < 0.0) {
				return ValueOrError.Error;
			}

			// Sides 3 and 4 give sqrt(9 + 16) = 5.0; each side is read as a double twice.
			return ValueOrError.General.of(Values.literal((Math.sqrt(Literal.doubleValue(aSideA) * Literal.doubleValue(aSideA) + Literal.doubleValue(aSideB) * Literal.doubleValue(aSideB)))));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		// This string is also the op string, since getOpString delegates here.
		return "pythagoras";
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
	public Pythagoras copy() {
		return new Pythagoras(this);
	}
}
