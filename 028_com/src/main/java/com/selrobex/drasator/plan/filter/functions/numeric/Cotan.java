/*
 * Computes the cotangent, 1 / tan(x), of one numeric literal read as a double. The check, cast and
 * compute steps follow the other single-argument math functions. Non-numeric input and conversion
 * failures yield an error value, and the operator string reuses toString.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Returns the cotangent of a number.
 */
public final class Cotan extends AbstractFunction implements MathFunction {

    public Cotan() {
        super(1, LeviathanFunctions.cotan.toString());
    }

    private Cotan(final Cotan theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Non-numeric input is reported as an error value rather than reaching the cast.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];

            // Example: x = pi/4 gives tan of about 1 and a result of about 1.0, while x = 0 gives
            // Infinity because double division does not throw.
            return ValueOrError.General.of(Values.literal(1. / Math.tan(Literal.doubleValue(aArg))));
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "cotan";
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Cotan copy() {
        return new Cotan(this);
    }
}
