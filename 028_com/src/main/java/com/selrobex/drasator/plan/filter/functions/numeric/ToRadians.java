/*
 * Converts one numeric literal from degrees to radians and returns it as a double inside
 * ValueOrError. internalEvaluate validates the argument, reads it as a double and applies
 * Math.toRadians, and copy() duplicates the expression through the private copy constructor.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>
 * ToRadians converts a Degree to a Radian
 * </p>
 *
 */
public final class ToRadians extends AbstractFunction implements MathFunction {

    /**
     * Construct with no parameters
     */
    public ToRadians() {
        // Three identifying strings follow the count of 1, which matches the single argument read
        // below.
        super(1, DrasatorFunctions.toRadians.toString(), "tag:drasator:api:toRadians", LeviathanFunctions.degrees_to_radians.toString());
    }

    /**
     * copy constructor
     */
    private ToRadians(ToRadians theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {

            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // The value is multiplied by π / 180, so 180 gives Math.PI and 90 gives about 1.5708.
            return ValueOrError.General.of(Values.literal(Math.toRadians(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Either caught exception type is turned into ValueOrError.Error, so a bad argument
            // never aborts evaluation.
            return ValueOrError.Error;
        }

    }

    /**
     * @return "toRadians"
     */
    @Override
    public String getOpString() {
        return "toRadians";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ToRadians copy() {
        return new ToRadians(this);
    }
}
