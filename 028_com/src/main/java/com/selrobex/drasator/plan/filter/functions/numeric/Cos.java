/*
 * Computes the cosine of a single numeric literal, reading it as a Java double and passing it to
 * Math.cos. The superclass is given an arity of one and three function names from constants, so
 * any of those names resolves to this class. Evaluation checks the argument first, then converts
 * and computes. Non-numeric input and conversion or arithmetic exceptions both become an error
 * value instead of propagating. copy() goes through a private constructor that defers to the
 * superclass.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Returns the trigonometric cosine of a numeric value.
 */
public final class Cos extends AbstractFunction implements MathFunction {

    public Cos() {
        super(1, XPathMathFunctions.cos.toString(), SWRLB.cos.toString(), LeviathanFunctions.cos.toString());
    }

    public Cos(final Expression theArg) {
        this();

        // this() has already fixed the arity and names, so only the one-element argument list is
        // left to install.
        setArgs(Lists.newArrayList(theArg));
    }

    private Cos(final Cos theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // This check rejects anything that is not a numeric literal, which keeps the Literal
            // cast below from failing.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];

            // The input is read as a double whatever its numeric datatype, so an integer 0 gives
            // the double 1.0.
            return ValueOrError.General.of(Values.literal(Math.cos(Literal.doubleValue(aArg))));
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "COS";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Cos copy() {
        return new Cos(this);
    }
}
