/*
 * Computes the cosecant, 1 / sin(x), of one numeric literal whose double value is taken as the
 * angle. It is registered with an arity of one under a single function name. Evaluation checks
 * that the argument is numeric, converts it and divides. Non-numeric input and conversion failures
 * are returned as an error value. toString and getOpString share the string "cosec".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Returns the cosec of a number.
 */
public final class Cosec extends AbstractFunction implements MathFunction {

    public Cosec() {
        super(1, LeviathanFunctions.cosec.toString());
    }

    public Cosec(final Expression theArg) {
        this();

        // The constructor installs its single argument after this() has set the arity and name.
        setArgs(Lists.newArrayList(theArg));
    }

    private Cosec(final Cosec theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];

            // Double division does not throw, so an argument of 0 gives sin(0) = 0 and a result of
            // Infinity rather than an error value.
            return ValueOrError.General.of(Values.literal(1. / Math.sin(Literal.doubleValue(aArg))));
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "cosec";
    }

    @Override
    public String getOpString() {
        // This delegates to toString, so the two always give the same text.
        return toString();
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Cosec copy() {
        return new Cosec(this);
    }
}
