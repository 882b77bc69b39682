/*
 * Cubes a single numeric literal, keeping its datatype family. The argument passes a numeric check
 * and is then dispatched on its datatype to one of four arithmetic paths. Integer types are cubed
 * as integers, doubles through Math.pow, decimals with exact decimal products and floats with a
 * float product. Conversion or arithmetic exceptions during this are returned as an error value.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Returns the result of raising a value to the 3rd power.
 */
public final class Cube extends AbstractFunction implements MathFunction {

    public Cube() {
        super(1, LeviathanFunctions.cube.toString());
    }

    private Cube(final Cube theExpr) {
        super(theExpr);
    }

    /**
     * The result keeps the input's datatype family. Integer types are cubed exactly as xsd:integer, double
     * goes through Math.pow, decimal uses an exact BigDecimal product, and float uses a float
     * product.
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];
            // The result starts as null, and each datatype branch below assigns it for its own
            // family.
            Literal aResult = null;

            // The datatype chooses the branch, so two equal numbers with different datatypes can
            // produce differently typed results.
            final Datatype aDatatype = (aArg.datatype());

            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Example: -2 as an integer gives -8 in this branch.
                aResult = Values.literal(Literal.integerValue(aArg).pow(3));
            }
            else if (aDatatype == Datatype.DOUBLE) {
                // Math.pow(2.0, 3) gives 8.0, and inputs beyond about 5.6e102 overflow to
                // Infinity.
                aResult = Values.literal(Math.pow(Literal.doubleValue(aArg), 3D));
            }
            else if (aDatatype == Datatype.DECIMAL) {
                // Example: 1.5 gives 2.25 after the first product and 3.375 after the second, with
                // no rounding at either step.
                aResult = Values.literal(Literal.decimalValue(aArg).multiply(Literal.decimalValue(aArg)).multiply(Literal.decimalValue(aArg)));
            }
            else if (aDatatype == com.drasator.stark.Datatype.FLOAT) {
                // Float arithmetic overflows to Infinity once the input exceeds about 6.98e12 in
                // magnitude.
                aResult = Values.literal(Literal.floatValue(aArg) * Literal.floatValue(aArg) * Literal.floatValue(aArg));
            }

            return ValueOrError.General.of(aResult);
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "cube";
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Cube copy() {
        return new Cube(this);
    }
}
