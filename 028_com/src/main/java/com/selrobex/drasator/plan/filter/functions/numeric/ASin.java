/*
 * Computes the arc sine of one numeric literal and returns it as a double literal. The constructor
 * passes an argument count of one and both an XPath math identifier and a Leviathan identifier to
 * the base class. Evaluation checks that the argument is numeric, reads it as a double and applies
 * Math.asin. A non-numeric argument, or an ArithmeticException or NumberFormatException while
 * reading, yields ValueOrError.Error.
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

public final class ASin extends AbstractFunction implements MathFunction {

	/**
	 * Create a new ASin operation.
	 */
	public ASin() {
		super(1, XPathMathFunctions.asin.toString(), LeviathanFunctions.aSin.toString());
	}

	private ASin(final ASin theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			final Literal aArg = (Literal) theArgs[0];
			// Example: 0.5 gives about 0.5236 radians; values outside -1..1 give NaN, not an
			// error.
			return ValueOrError.General.of(Values.literal(Math.asin(Literal.doubleValue(aArg))));
		} catch(ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOpString() {
		return "asin";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ASin copy() {
		return new ASin(this);
	}
}
