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
 * Function which computes the measure in degrees of a given angle measured in radians.
 */
public final class ToDegrees extends AbstractFunction implements MathFunction {

    /**
     * Takes exactly one argument and answers to both the Drasator and the Leviathan function name,
     * so either one resolves to this class.
     */
    public ToDegrees() {
        super(1, DrasatorFunctions.toDegrees.toString(), LeviathanFunctions.radians_to_degrees.toString());
    }

    /**
     * Used only by copy() to duplicate this expression.
     */
    private ToDegrees(ToDegrees theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            // if the argument is not a numeric literal, it is an error
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];
            // The argument is read as a double whatever its numeric type, e.g. 3.141592653589793
            // gives 180.0.
            return ValueOrError.General.of(Values.literal(Math.toDegrees(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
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
