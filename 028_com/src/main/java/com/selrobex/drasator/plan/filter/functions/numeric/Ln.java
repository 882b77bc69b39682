/*
 * Computes the natural logarithm of one numeric literal as a double literal. An argument that
 * fails assertNumericLiteral, or an ArithmeticException or NumberFormatException, gives
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * XPath natural logarithm
 *
 */
public final class Ln extends AbstractFunction implements MathFunction {

	protected Ln() {
		super(1, XPathMathFunctions.log.toString(), LeviathanFunctions.ln.toString());
	}

	public Ln(final Ln theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// Check arg types
		try {
			// Only numeric literals get past this check, which makes the cast to Literal below
			// valid.
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}

			Literal aArg = (Literal) theArgs[0];

			// Math.log does not throw for out-of-domain input: 0 gives negative infinity and a
			// negative number gives NaN, and both come back as ordinary double values rather than
			// errors.
			return ValueOrError.General.of(Values.literal(Math.log(Literal.doubleValue(aArg))));
		}
		catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "ln";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Ln copy() {
		return new Ln(this);
	}
}
