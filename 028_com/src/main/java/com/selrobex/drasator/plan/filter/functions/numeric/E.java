/*
 * Returns Euler's number e with no argument, or e raised to a numeric argument's double value. The
 * superclass is given a range of zero to one arguments and three names, one of them a fixed
 * string. The no-argument result is built once and shared, and a non-numeric argument or
 * conversion failure gives an error value.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;

/**
 * Returns Euler's constant e (as an xsd:double) if no arguments are provided, or raises e to a provided power.
 */
public final class E extends AbstractFunction implements MathFunction {

    /**
     * The constant result is built once at class load and returned for every zero-argument call.
     */
    private static final ValueOrError e = ValueOrError.General.of(Values.literal(Math.E));

    protected E() {
        // With no arguments supplied, the function starts with an empty list.
        this(Collections.<Expression>emptyList());
    }

    protected E(final List<Expression> theArgs) {
        // Range.closed(0, 1) lets the same function be called both as a constant and as
        // exponentiation.
        super(theArgs, Range.closed(0, 1), LeviathanFunctions.e.toString(),
              XPathMathFunctions.exp.toString(), "http://jena.hpl.hp.com/ARQ/function#e");
    }

    public E(final E theFunction) {
        super(theFunction);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (theArgs.length == 0) {
            // The zero-argument form skips all checks and returns the cached value.
            return e;
        }

        if (!assertNumericLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        final Literal aRight = (Literal) theArgs[0];

        try {
            // Example: an argument of 0 gives 1.0, and 1 gives e. A large exponent such as 1000
            // yields Infinity without throwing.
            return ValueOrError.General.of(Values.literal(Math.pow(Math.E, Literal.doubleValue(aRight))));
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "E";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public E copy() {
        return new E(this);
    }
}
