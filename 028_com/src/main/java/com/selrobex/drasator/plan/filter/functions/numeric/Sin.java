/*
 * Computes the sine of one numeric literal, read as a double, with Math.sin and returns it as a
 * literal in ValueOrError. The function is reachable under three registered names. Non-numeric
 * input, and arithmetic or number-format exceptions, give Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the sine of the size of the argument.</p>
 *
 */
public final class Sin extends AbstractFunction implements MathFunction {

	public Sin() {
		// The leading 1 matches the one argument that internalEvaluate reads.
		super(1, XPathMathFunctions.sin.toString(), SWRLB.sin.toString(), LeviathanFunctions.sin.toString());
	}

	public Sin(final Expression arg) {
		this();
		// Wraps the single operand in a new list for setArgs.
		setArgs(Lists.newArrayList(arg));
	}

    private Sin(final Sin expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			final Literal aArg = (Literal) args[0];

			// Math.sin treats the value as radians: pi/2 gives about 1.0, and infinity or NaN give
			// NaN.
			return ValueOrError.General.of(Values.literal(Math.sin(Literal.doubleValue(aArg))));
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "sin";
	}

	@Override
	public String getOpString() {
		return "sin";
	}

	@Override
    public void accept(final ExpressionVisitor v) {
        // Calls the visit overload chosen for the static type Sin.
        v.visit(this);
    }

	@Override
	public Sin copy() {
		return new Sin(this);
	}
}
