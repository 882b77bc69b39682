/*
 * Computes the nth root of a literal value, where the second literal gives the degree, by raising
 * the value to the power 1 / degree with Math.pow. Non-literal arguments, and arithmetic or
 * number-format exceptions, give Error. The result is wrapped as a literal in ValueOrError.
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
 * <p>Returns the nth root of the first argument where the degree is the
 * second argument</p>
 *
 */
public final class Root extends AbstractFunction implements MathFunction {

	public Root() {
		super(2, LeviathanFunctions.root.toString());
	}

	private Root(final Root expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertLiteral(args[0]) || !assertLiteral(args[1])) {
				return ValueOrError.Error;
			}

			final Literal aVal = (Literal) args[0];
			final Literal aRoot = (Literal) args[1];

			// Value 27 and degree 3 give pow(27, 1/3), about 3.0; a negative value with a
			// fractional exponent gives NaN from Math.pow.
			return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aVal),
													  1 / Literal.doubleValue(aRoot))));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "root";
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
	public Root copy() {
		return new Root(this);
	}
}
