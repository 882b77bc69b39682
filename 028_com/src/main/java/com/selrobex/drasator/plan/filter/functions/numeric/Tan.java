/*
 * Computes the tangent of one numeric literal and returns it as a double inside ValueOrError.
 * internalEvaluate checks the argument, converts it and applies Math.tan, and copy() duplicates
 * the expression through the private copy constructor.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 *
 * Return the tangent of an angle
 */
public final class Tan extends AbstractFunction implements MathFunction {

    /**
     * Construct with no arguments
     */
    public Tan() {
        // The leading 1 matches the single argument that internalEvaluate reads.
        super(1, XPathMathFunctions.tan.toString(), SWRLB.tan.toString());
    }

    /**
     * Construct with one expression
     */
    public Tan(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    /**
     * Copy constructor
     */
    private Tan(Tan theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            // Math.tan treats the double as radians, so 0 gives 0.0, and Math.PI / 2 gives a very
            // large finite value rather than an error.
            return ValueOrError.General.of(Values.literal(Math.tan(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // An ArithmeticException or NumberFormatException raised while converting or computing
            // becomes ValueOrError.Error instead of escaping evaluation.
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "tan";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Tan copy() {
        return new Tan(this);
    }
}
