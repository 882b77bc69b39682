/*
 * Divides the first argument by the second for numeric literals and for durations. Both arguments
 * must be literals. If both are numeric, they are promoted to a common datatype and divided in
 * that type. A left duration is handed to CalendarUtils, divided either by a number or by another
 * duration, and every other combination is an error value. Numeric conversion or arithmetic
 * failures are caught and returned as an error value.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Return a value representing the evaluation of arg1 divided by arg2.
 */
public final class Divide extends AbstractFunction implements MathFunction {

    /**
     * This infix symbol is what getOpString reports.
     */
    public static final String OP = "/";

    public Divide() {
        super(2, XPathFunctions.divide.toString(), "http://www.w3.org/2003/11/swrlb#divide");
    }

    public Divide(final Expression theLeft, final Expression theRight) {
        this();

        // Argument 0 is the dividend and argument 1 the divisor, so the order of this list
        // matters.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private Divide(final Divide theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both sides are checked here, and the numeric and duration branches below rely on this
        // check before casting.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];

        final Datatype aLeftDatatype = (aLeft.datatype());
        final Datatype aRightDatatype = (aRight.datatype());
        // The numeric path applies only when both datatypes are numeric, so a number divided by a
        // duration falls through to the final error.
        if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
            try {
                Literal aResult = null;
                // getCommonDatatype never returns INTEGER, so integer inputs are divided in the
                // DECIMAL case.
                switch (getCommonDatatype(aLeftDatatype, aRightDatatype)) {
                    case INTEGER:
                            aResult = Values.literal(Literal.longValue(aLeft) / Literal.longValue(aRight), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        // Double division by zero gives Infinity or NaN instead of an exception.
                        aResult = Values.literal(Literal.doubleValue(aLeft) / Literal.doubleValue(aRight));
                        break;
                    case DECIMAL: {
                        final BigDecimal left = Literal.decimalValue(aLeft);
                        final BigDecimal right = Literal.decimalValue(aRight);
                        try {
                            // An unlimited context succeeds only for terminating quotients, such
                            // as 1 / 4 = 0.25. A quotient like 1 / 3 throws ArithmeticException.
                            aResult = Values.literal(left.divide(right, MathContext.UNLIMITED));
                        }
                        catch (final ArithmeticException e) {
                            // A non-terminating quotient is rounded to 24 fractional digits
                            // half-up, so 2 / 3 gives 0.666…667 with 24 digits. A zero divisor
                            // throws again here, and the outer catch turns that into an error
                            // value.
                            aResult = Values.literal(left.divide(right, 24, RoundingMode.HALF_UP));
                        }
                        break;
                    }
                    case FLOAT:
                        // Float division by zero also yields Infinity or NaN rather than throwing.
                        aResult = Values.literal(Literal.floatValue(aLeft) / Literal.floatValue(aRight));
                        break;
                }

                return ValueOrError.General.of(aResult);
            }
            catch (final ArithmeticException | NumberFormatException e) {
                return ValueOrError.Error;
            }
        }
        else if (aLeftDatatype == Datatype.DURATION_DAYTIME || aLeftDatatype == Datatype.DURATION_YEARMONTH) {
            if (EvalUtil.isNumericDatatype(aRightDatatype)) {
                return CalendarUtils.divideDurationByNumber(aLeft, aRight);
            }
            else if (aRightDatatype == Datatype.DURATION_DAYTIME || aRightDatatype == Datatype.DURATION_YEARMONTH) {
                return CalendarUtils.divideDurationByDuration(aLeft, aRight);
            }
        }

        // This is reached by non-numeric, non-duration pairs and by a duration divided by anything
        // other than a number or a duration.
        return ValueOrError.Error;
    }

    @Override
    public String toString() {
        return "divide";
    }

    @Override
    public String getOpString() {
        return OP;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Divide copy() {
        return new Divide(this);
    }

    /**
     * Double outranks float, and float outranks decimal. Any other numeric pair, including two
     * integers, becomes DECIMAL, so 7 / 2 gives the decimal 3.5.
     */
    private static Datatype getCommonDatatype(final Datatype theLeftDatatype, final Datatype theRightDatatype) {
        Datatype aCommonType;
        if (theLeftDatatype == Datatype.DOUBLE || theRightDatatype == Datatype.DOUBLE) {
            aCommonType = Datatype.DOUBLE;
        }
        else if (theLeftDatatype == Datatype.FLOAT || theRightDatatype == Datatype.FLOAT) {
            aCommonType = Datatype.FLOAT;
        }
        else {
            aCommonType = Datatype.DECIMAL;
        }
        return aCommonType;
    }
}
