/*
 * Converts one numeric literal from radians to degrees and returns it as a double inside
 * ValueOrError. internalEvaluate validates the argument, reads it as a double and applies
 * Math.toDegrees, and copy() uses the private copy constructor.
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
 *
 * ToDegrees converts a Radian to a Degree.
 *
 */
public final class ToDegrees extends AbstractFunction implements MathFunction {

    /**
     * Construct without parameters
     */
    public ToDegrees() {
        // Three identifying strings follow the count of 1, one more than Tan or Tanh pass.
        super(1, DrasatorFunctions.toDegrees.toString(), "tag:drasator:api:toDegrees", LeviathanFunctions.radians_to_degrees.toString());
    }

    /**
     * copy constructor
     */
    private ToDegrees(ToDegrees theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {

            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // The value is multiplied by 180 / π, so Math.PI gives 180.0 and 1 gives about
            // 57.2958.
            return ValueOrError.General.of(Values.literal(Math.toDegrees(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // A conversion or arithmetic exception becomes ValueOrError.Error rather than
            // propagating.
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "toDegrees";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ToDegrees copy() {
        return new ToDegrees(this);
    }
}
