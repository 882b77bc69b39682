/*
 * Raises ten to the power of one numeric literal and returns the result as a double inside
 * ValueOrError. toString and getOpString share the name "ten", and copy() uses the private copy
 * constructor.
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
 *
 * Returns ten to the x
 *
 */
public final class Ten extends AbstractFunction implements MathFunction {

    /**
     * Constructs a ten expression with no parameters
     */
    public Ten() {
        // Only one identifying string is passed here, alongside the count of 1 that matches the
        // single argument.
        super(1, LeviathanFunctions.ten.toString());
    }

    /**
     * copy constructor
     */
    private Ten(Ten theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // The exponent may be fractional or negative: 2 gives 100.0, -1 gives 0.1 and 0.5
            // gives about 3.1623, while an exponent such as 400 gives positive infinity instead of
            // failing.
            return ValueOrError.General.of(Values.literal(Math.pow(10.0D, Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "ten";
    }

    @Override
    public String getOpString() {
        // Delegating to toString keeps the operator string and the printed name identical.
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Ten copy() {
        return new Ten(this);
    }
}
