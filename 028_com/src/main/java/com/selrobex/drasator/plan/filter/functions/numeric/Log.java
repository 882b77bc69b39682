/*
 * Computes a logarithm of one numeric literal as a double. With one argument the base is 10; with
 * two, the second argument is the base, applied through the change-of-base rule. Non-numeric
 * arguments and ArithmeticException or NumberFormatException give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * XPath base-10 logarithm, with an optional second argument giving the base
 *
 */
public final class Log extends AbstractFunction implements MathFunction {

	protected Log() {
		// The closed range 1 to 2 declares that the base argument is optional.
		super(Range.closed(1, 2), XPathMathFunctions.log10.toString(), LeviathanFunctions.log.toString());
	}

	public Log(final Log theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// Check arg types
		try {
			if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

			Literal aArg = (Literal) theArgs[0];

			// The base is read only in the two-argument form, and it must pass the same
			// numeric-literal check as the first argument.
			if (theArgs.length > 1) {
				if (!assertNumericLiteral(theArgs[1])) {
                    return ValueOrError.Error;
				}

				Literal aArg2 = (Literal) theArgs[1];

				// log10(x) / log10(base) is the logarithm of x in that base: for x = 8 and base 2,
				// 0.903 / 0.301 gives 3. A base of 1 makes the divisor 0, so the result is an
				// infinite or NaN double, not an error.
				return ValueOrError.General.of(Values.literal(Math.log10(Literal.doubleValue(aArg)) / Math.log10(Literal.doubleValue(aArg2))));
			}
			else {
				return ValueOrError.General.of(Values.literal(Math.log10(Literal.doubleValue(aArg))));
			}
		}
		catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "log";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Log copy() {
		return new Log(this);
	}
}
