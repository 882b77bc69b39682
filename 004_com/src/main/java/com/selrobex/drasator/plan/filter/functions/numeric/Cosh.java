/*
 * Computes the hyperbolic cosine of one numeric literal. The argument is read as a double,
 * Math.cosh is applied, and the result is a double literal. Non-numeric arguments and values that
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
public final class Cosh extends AbstractFunction implements MathFunction {

	public Cosh() {
		super(1, DrasatorFunctions.cosh.toString());
	}

	private Cosh(final Cosh theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			// Every numeric type, integer and decimal included, is converted to double first, so
			// large inputs overflow: Math.cosh(1000) is Infinity.
			return ValueOrError.General.of(Values.literal(Math.cosh(Literal.doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			// NumberFormatException covers a lexical form that does not parse as a number.
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "cosh";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Cosh copy() {
		return new Cosh(this);
	}
}
