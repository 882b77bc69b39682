/*
 * Computes the hyperbolic sine of one numeric literal. The argument is read as a double, Math.sinh
 * is applied, and the result is a double literal. Non-numeric arguments and values that fail to
 * parse give an error.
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
public final class Sinh extends AbstractFunction implements MathFunction {

	public Sinh() {
		super(1, DrasatorFunctions.sinh.toString());
	}

	private Sinh(final Sinh theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			
			Literal aArg = (Literal) theArgs[0];
			// Every numeric type is converted to double first; sinh keeps the sign, so very large
			// inputs overflow to infinity with that sign: Math.sinh(-1000) is -Infinity.
			return ValueOrError.General.of(Values.literal(Math.sinh(Literal.doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			// NumberFormatException covers a lexical form that does not parse as a number.
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "sinh";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Sinh copy() {
		return new Sinh(this);
	}
}
