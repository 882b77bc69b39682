/*
 * Computes the inverse cotangent of one numeric literal as atan(1/x) and returns a double literal.
 * A non-numeric argument, or an ArithmeticException or NumberFormatException while reading the
 * value, yields ValueOrError.Error. Both toString and getOpString give cotan-1.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class ACotan extends AbstractFunction implements MathFunction {

	/**
	 * Create a new ACotan operation.
	 */
	public ACotan() {
		super(1, LeviathanFunctions.aCotan.toString());
	}

	private ACotan(final ACotan theExpr) {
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
			// Example: 1 gives atan(1), about 0.7854, and -1 gives about -0.7854. For 0 the double
			// division yields infinity, so the result is about 1.5708 rather than an error.
			return ValueOrError.General.of(Values.literal(Math.atan(1.0d / Literal.doubleValue(aArg))));
		} catch(ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "cotan-1";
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
	public ACotan copy() {
		return new ACotan(this);
	}

}
