/*
 * Returns whichever of two literal arguments is numerically smaller, comparing them as doubles and
 * returning the chosen literal unchanged, datatype included.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.primitives.Doubles;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * XPath "Min" function
 *
 */
public final class Min extends AbstractFunction implements MathFunction {
	public Min() {
		super(2, XPathFunctions.min.toString(), "http://jena.hpl.hp.com/ARQ/function#min");
	}

	public Min(final Min theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		// Equal values yield the right operand, so the min of double 2.0 and integer 2 gives
		// integer 2. Doubles.compare treats NaN as larger than any number, so a NaN operand loses
		// to the other one in either position.
		return ValueOrError.General.of(Doubles.compare(Literal.doubleValue(aLeft), Literal.doubleValue(aRight)) < 0 ? aLeft : aRight);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Min copy() {
		return new Min(this);
	}

	@Override
	public String getOpString() {
		return "MIN";
	}
}
