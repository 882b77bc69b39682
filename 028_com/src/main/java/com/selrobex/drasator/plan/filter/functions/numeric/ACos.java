/*
 * Computes the arc cosine of one numeric literal and returns it as a double literal. The
 * constructor passes an argument count of one and both an XPath math identifier and a Leviathan
 * identifier to the base class. Evaluation checks that the argument is numeric, reads it as a
 * double and applies Math.acos. A non-numeric argument, or an ArithmeticException or
 * NumberFormatException while reading, yields ValueOrError.Error.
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

public final class ACos extends AbstractFunction implements MathFunction {

	/**
	 * Create a new ACos  operation.
	 */
	public ACos() {
		super(1, XPathMathFunctions.acos.toString(), LeviathanFunctions.aCos.toString());
	}

	private ACos(final ACos theExpr) {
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
			// Example: 0.5 gives about 1.0472 radians; inputs outside -1..1 make Math.acos return
			// NaN rather than an error.
			return ValueOrError.General.of(Values.literal(Math.acos(Literal.doubleValue(aArg))));
		} catch(ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOpString() {
		return "acos";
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
	public ACos copy() {
		return new ACos(this);
	}
}
