/*
 * Computes the arc tangent of one numeric literal and returns it as a double literal. The
 * constructor passes an argument count of one and a single XPath math identifier to the base
 * class. A non-numeric argument, or an ArithmeticException or NumberFormatException while reading
 * it, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ATan extends AbstractFunction implements MathFunction {

	/**
	 * Create a new ATan operation.
	 */
	public ATan() {
		super(1, XPathMathFunctions.atan.toString());
	}

	private ATan(final ATan theExpr) {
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
			// Example: 1 gives about 0.7854. Math.atan accepts every double, so very large inputs
			// approach about 1.5708.
			return ValueOrError.General.of(Values.literal(Math.atan(Literal.doubleValue(aArg))));
		} catch(ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOpString() {
		return "atan";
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
	public ATan copy() {
		return new ATan(this);
	}
}
