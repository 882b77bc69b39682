/*
 * Computes the hyperbolic tangent of one numeric literal and returns it as a double inside
 * ValueOrError. internalEvaluate validates the argument and applies Math.tanh, and copy() goes
 * through the private copy constructor.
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
 * <p>
 * The tangent hyperbolic function
 * </p>
 *
 */
public final class Tanh extends AbstractFunction implements MathFunction {

    /**
     * Constructs with no arguments
     */
    public Tanh() {
        // The 1 matches the single argument read in internalEvaluate.
        super(1, DrasatorFunctions.tanh.toString(), "tag:drasator:api:tanh");
    }

    /**
     * copy constructor
     */
    private Tanh(Tanh theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {

            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // Math.tanh keeps every result between -1 and 1: 0 gives 0.0, and an input as large as
            // 20 already rounds to 1.0 in double precision.
            return ValueOrError.General.of(Values.literal(Math.tanh(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Either caught exception type is reported as ValueOrError.Error.
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "tanh";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Tanh copy() {
        return new Tanh(this);
    }
}
