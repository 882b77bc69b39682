/*
 * Computes n! for a non-negative whole-number literal, using int arithmetic that is checked for
 * overflow. Each of the four numeric datatype families has its own check that the value is whole
 * and non-negative. The factorial is computed as an int and then re-wrapped in the input's family,
 * such as 5.0 giving 120.0. Overflow and conversion failures raise exceptions that the catch turns
 * into an error value.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.math.DoubleMath;
import com.google.common.math.IntMath;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Returns the factorial of an integer.
 */
public final class Factorial extends AbstractFunction implements MathFunction {

    public Factorial() {
        super(1, LeviathanFunctions.factorial.toString());
    }

    private Factorial(final Factorial theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];
            Literal aResult = null;

            final Datatype aDatatype = (aArg.datatype());

            // Integer datatypes are read with intValue, and negative values fail this check.
            if (EvalUtil.isIntegerDatatype(aDatatype) && Literal.intValue(aArg) >= 0) {
                aResult = Values.literal(factorial(Literal.intValue(aArg)));
            }
            else if (aDatatype == Datatype.DOUBLE && DoubleMath.isMathematicalInteger(Literal.doubleValue(aArg)) && Literal.doubleValue(aArg) >= 0) {
                // Rounding is exact because the value was already checked to be integral, and
                // values outside int range throw ArithmeticException.
                aResult = Values.literal((double)factorial(DoubleMath.roundToInt(Literal.doubleValue(aArg), RoundingMode.UNNECESSARY)));
            }
            else if (aDatatype == Datatype.DECIMAL && DoubleMath.isMathematicalInteger(Literal.doubleValue(aArg)) && Literal.doubleValue(aArg) >= 0) {
                // Decimal input is tested and rounded through its double value, and the int result
                // is widened back, so 5 gives 120.
                aResult = Values.literal(new BigDecimal((double)factorial(DoubleMath.roundToInt(Literal.doubleValue(aArg), RoundingMode.UNNECESSARY))));
            }
            else if (aDatatype == Datatype.FLOAT && Literal.floatValue(aArg) == Math.round(Literal.floatValue(aArg)) && Literal.floatValue(aArg) >= 0) {
                // The float branch reads the double value for rounding and narrows the product
                // back to float.
                aResult = Values.literal((float)factorial(DoubleMath.roundToInt(Literal.doubleValue(aArg), RoundingMode.UNNECESSARY)));
            }

            return ValueOrError.General.of(aResult);
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    /**
     * Iterative; any value of 1 or less gives 1, so 0! is 1.
     */
    private Integer factorial(final Integer theVal) {
        // The loop starts at 1 and multiplies from 2 up, so inputs of 0 and 1 return 1 without
        // iterating.
        int aResult = 1;
        for (int i = 2; i <= theVal; i++) {
            // checkedMultiply throws ArithmeticException on int overflow. 12! = 479001600 still
            // fits, but 13! overflows and ends as an error value.
            aResult = IntMath.checkedMultiply(aResult, i);
        }
        return aResult;
    }

    @Override
    public String toString() {
        return "factorial";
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
    public Factorial copy() {
        return new Factorial(this);
    }
}
