/*
 * Rounds a literal down to the nearest whole number, keeping its numeric datatype family. Only the
 * literal check is done up front, and the datatype then picks the rounding path. Integers pass
 * through, doubles and floats use Math.floor, and decimals are rounded with setScale. Any other
 * datatype is read as a long and labelled decimal, and conversion or arithmetic exceptions become
 * an error value.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.RoundingMode;

/**
 * Represents the greatest value that is smaller than or equal to the argument and which equals a mathematical integer.
 */
public final class Floor extends AbstractFunction implements MathFunction {

    public Floor() {
        super(1, "FLOOR", XPathFunctions.floor.toString(), "http://www.w3.org/2003/11/swrlb#floor");
    }

    public Floor(final Expression theArg) {
        this();

        // The single argument is installed after this() has set the arity and three names.
        setArgs(Lists.newArrayList(theArg));
    }

    public Floor(final Floor theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // This checks only that the argument is a literal and not that it is numeric, so
            // non-numeric literals reach the final branch.
            if (!assertLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            final Literal aArg = (Literal) theArgs[0];

            final Datatype aDatatype = (aArg.datatype());
            final Value aResult;

            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Integer values are already whole and are re-wrapped as INTEGER, which drops
                // narrower integer subtypes.
                aResult = Values.literal(Literal.longValue(aArg), Datatype.INTEGER);
            }
            else if (aDatatype == Datatype.DOUBLE) {
                // Math.floor rounds toward negative infinity, so -2.5 gives -3.0 and 2.5 gives
                // 2.0.
                aResult = Values.literal(Math.floor(Literal.doubleValue(aArg)));
            }
            else if (aDatatype == Datatype.DECIMAL) {
                // The decimal is rounded down directly, with no double in between, so
                // "2.7"^^xsd:decimal gives 2.
                aResult = Values.literal(Literal.decimalValue(aArg).setScale(0, RoundingMode.FLOOR));
            }
            else if (aDatatype == Datatype.FLOAT) {
                // The float is widened for Math.floor and narrowed back, so 1.9f gives 1.0f.
                aResult = Values.literal((float)Math.floor(Literal.floatValue(aArg)));
            }
            else {
                // Any other datatype is converted with longValue and labelled DECIMAL, and a
                // NumberFormatException from that conversion is caught below as an error value.
                aResult = Values.literal(Literal.longValue(aArg), Datatype.DECIMAL);
            }

            return ValueOrError.General.of(aResult);
        }
        catch (final ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "FLOOR";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Floor copy() {
        return new Floor(this);
    }
}
