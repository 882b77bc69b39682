/*
 * Computes the hyperbolic cosine of one numeric literal through Math.cosh on its double value.
 * Evaluation checks that the argument is numeric, casts it and computes. Non-numeric input and
 * conversion exceptions become an error value. Only the no-argument constructor is public, and the
 * copy constructor serves copy().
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
 * Returns the hyperbolic cosine of a value.
 */
public final class Cosh extends AbstractFunction implements MathFunction {

    public Cosh() {
        // Exactly one argument; answers to the Drasator function name and to an additional tag:
        // IRI.
        super(1, DrasatorFunctions.cosh.toString(), "tag:drasator:api:cosh");
    }

    private Cosh(final Cosh theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // A non-numeric or non-literal argument returns an error value before the cast below
            // is attempted.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];

            // cosh(0) gives 1.0; an input as large as 1000 overflows to Infinity inside Math.cosh
            // and does not throw.
            return ValueOrError.General.of(Values.literal(Math.cosh(Literal.doubleValue(aArg))));
        }
        catch (final ArithmeticException | NumberFormatException e) {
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
