/*
 * Zero-argument function that returns the double literal pi, giving back the same prebuilt result
 * on every evaluation whatever arguments arrive.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * XPath PI
 *
 */
public final class PI extends AbstractFunction implements MathFunction {

    /**
     * Built once when the class loads and shared by every PI instance and every call, since the
     * result never varies.
     */
    private static final ValueOrError pi = ValueOrError.General.of(Values.literal(Math.PI));

	protected PI() {
		// An arity of zero: the function takes no operands.
		super(0, XPathMathFunctions.pi.toString(), "http://jena.hpl.hp.com/ARQ/function#pi");
	}

	public PI(final PI theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
        return pi;
	}

	@Override
	public String getOpString() {
		return "pi";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PI copy() {
		return new PI(this);
	}
}
