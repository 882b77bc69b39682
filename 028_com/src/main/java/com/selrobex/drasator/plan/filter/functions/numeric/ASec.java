/*
 * Computes the inverse secant of one numeric literal as acos(1/x) and returns a double literal. A
 * non-numeric argument, or an ArithmeticException or NumberFormatException while reading the
 * value, yields ValueOrError.Error. Both toString and getOpString give sec-1.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ASec extends AbstractFunction implements MathFunction {

	/**
	 * Create a new ASec operation.
	 */
	public ASec() {
		super(1, LeviathanFunctions.aSec.toString());
	}

	private ASec(final ASec theExpr) {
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
			// Example: 2 gives acos(0.5), about 1.0472 radians. Any value strictly between -1 and
			// 1 makes acos return NaN, including 0, whose quotient is infinite.
			return ValueOrError.General.of(Values.literal(Math.acos(1.0d / Literal.doubleValue(aArg))));
		} catch(ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "sec-1";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOpString() {
		return this.toString();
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
	public ASec copy() {
		return new ASec(this);
	}
}
