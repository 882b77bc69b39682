/*
 * Computes the hyperbolic tangent of one numeric literal. The argument is read as a double,
 * Math.tanh is applied, and the result is a double literal. Non-numeric arguments and values that
 * fail to parse give an error.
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
 * <p>Numeric Functions</p>
 *
 */
public final class Tanh extends AbstractFunction implements MathFunction {

	public Tanh() {
		super(1, DrasatorFunctions.tanh.toString());
	}

	private Tanh(final Tanh theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			// tanh saturates rather than overflowing, so even large inputs stay within [-1, 1]:
			// Math.tanh(1000) is 1.0.
			return ValueOrError.General.of(Values.literal(Math.tanh(Literal.doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			// NumberFormatException covers a lexical form that does not parse as a number.
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "tanh";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Tanh copy() {
		return new Tanh(this);
	}
}
