/*
 * Returns the square root of one numeric literal as a double literal in ValueOrError, giving Error
 * when the argument is not a numeric literal.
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

/**
 * Returns the square root of the parameter.
 *
 */
public final class SQRT extends AbstractFunction implements MathFunction {

    public SQRT() {
        // Three names map to this function; the leading 1 matches the single argument that is
        // read.
        super(1, XPathMathFunctions.sqrt.toString(), "http://jena.hpl.hp.com/ARQ/function#sqrt", LeviathanFunctions.sqrt.toString());
    }

    private SQRT(final SQRT expr) {
        super(expr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... args) {
        if (!assertNumericLiteral(args[0])) {
            return ValueOrError.Error;
        }

        final Literal aArg = (Literal) args[0];

        // Math.sqrt gives 3.0 for 9 and NaN for any negative argument rather than throwing.
        return ValueOrError.General.of(Values.literal(Math.sqrt(Literal.doubleValue(aArg))));
    }

    @Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public SQRT copy() {
        return new SQRT(this);
    }

	@Override
	public String getOpString() {
		// This is the op string for the function; toString is not overridden here.
		return "SQRT";
	}
}
