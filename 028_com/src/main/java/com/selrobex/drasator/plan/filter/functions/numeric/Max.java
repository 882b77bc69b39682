/*
 * Returns whichever of two literal arguments is numerically larger. It compares them as doubles
 * but hands back the original literal, so the datatype and lexical form are kept.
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
 * XPath "max" function which takes 2 numeric arguments and returns the maximum value
 *
 */
public final class Max extends AbstractFunction implements MathFunction {
	public Max() {
		super(2, XPathFunctions.max.toString(), "http://jena.hpl.hp.com/ARQ/function#max");
	}

	public Max(final Max theExpr) {
		super(theExpr);
	}

	@Override
	public String getOpString() {
		return "MAX";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

		Literal aLeft = (Literal)theArgs[0];
		Literal aRight = (Literal)theArgs[1];

		// On a tie the right operand is returned, so the max of integer 2 and double 2.0 gives
		// 2.0. Doubles.compare ranks NaN above every number and -0.0 below 0.0.
		return ValueOrError.General.of(Doubles.compare(Literal.doubleValue(aLeft), Literal.doubleValue(aRight)) > 0 ? aLeft : aRight);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Max copy() {
		return new Max(this);
	}
}
