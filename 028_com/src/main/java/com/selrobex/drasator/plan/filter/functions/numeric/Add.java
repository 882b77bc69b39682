/*
 * Adds two literals, covering both numbers and calendar arithmetic. Two numeric operands are
 * combined in the datatype that NumericFunctions.getCommonDatatype picks for them. Otherwise, a
 * calendar value plus a duration, or two durations, are handed to CalendarUtils, and the remaining
 * pairings yield ValueOrError.Error. evaluate checks the argument count and then calls
 * internalEvaluate directly. The symbol + is the operator string, while toString gives add.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

/**
 * A numeric "add" operation.
 */
@Singleton
public final class Add extends AbstractFunction implements MathFunction {

    /**
     * The operation
     */
    public static final String OP = "+";

    /**
     * Create a new Add operation.
     */
    public Add() {
        super(2, XPathFunctions.add.toString());
    }

    /**
     * Create a new Add operation against the arguments
     */
    public Add(Expression theLeft, Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private Add(final Add theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both operands must be literals before any datatype is inspected; an IRI or other
        // non-literal makes the whole addition an error.
        if (! (assertLiteral(theArgs[0]) && assertLiteral(theArgs[1]))) {
            return ValueOrError.Error;
        }
        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];
        final Datatype aLeftDatatype = aLeft.datatype();
        final Datatype aRightDatatype = aRight.datatype();

        if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
            try {
                Literal aResult = null;
                final Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
                switch (aDatatype) {
                    case INTEGER:
                        // Example: 2 and 3, both integers, give 5 tagged xsd:integer. The sum
                        // comes from the add method of the integer values, not from long
                        // arithmetic.
                        aResult = Values.literal(Literal.integerValue(aLeft).add(Literal.integerValue(aRight)), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        aResult = Values.literal(Literal.doubleValue(aLeft) + Literal.doubleValue(aRight));
                        break;
                    case DECIMAL:
                        // Decimal sums are exact: 0.1 + 0.2 gives 0.3, where double arithmetic
                        // would give 0.30000000000000004.
                        aResult = Values.literal(Literal.decimalValue(aLeft).add(Literal.decimalValue(aRight)));
                        break;
                    case FLOAT:
                        aResult = Values.literal(Literal.floatValue(aLeft) + Literal.floatValue(aRight));
                        break;
                    default:
                        break;
                }
                return ValueOrError.General.of(aResult);
            } catch (ArithmeticException | NumberFormatException e) {
                return ValueOrError.Error;
            }
        }
        else {
            try {
                // For non-numeric operands, a calendar on the left is handled here only when the
                // right is a duration. A duration on the left drops through to the second switch.
                switch (aLeftDatatype) {
                    case DATE:
                    case TIME:
                    case DATETIME:
                    case DATETIMESTAMP:
                        switch (aRightDatatype) {
                            case DURATION:
                            case DURATION_DAYTIME:
                            case DURATION_YEARMONTH:
                                return CalendarUtils.addDurationToCalendar(aLeft, aRight);
                        }
                        // A calendar on the left with anything but a duration on the right still
                        // reaches the second switch, which looks only at the right operand.
                        break;
                    case DURATION:
                    case DURATION_DAYTIME:
                    case DURATION_YEARMONTH:
                        break;
                    default:
                        // neither a calendar nor a duration on the left
                        return ValueOrError.Error;
                }
                // Here the right operand alone picks the operation. A duration adds the two values
                // through addDurations. A calendar is passed first, so the call gets the same
                // argument order as in the first switch.
                switch (aRightDatatype) {
                    case DURATION:
                    case DURATION_DAYTIME:
                    case DURATION_YEARMONTH:
                        return CalendarUtils.addDurations(aLeft, aRight);
                    case DATE:
                    case TIME:
                    case DATETIME:
                    case DATETIMESTAMP:
                            return CalendarUtils.addDurationToCalendar(aRight, aLeft);
                }
            }
            catch (IllegalArgumentException e) {
                // do nothing
            }
        }

        // Reached when no case returned, including after an IllegalArgumentException from
        // CalendarUtils, which the catch above swallows.
        return ValueOrError.Error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValueOrError evaluate(final Value... theValues) {
        // Only the argument count is checked before the values go straight to internalEvaluate.
        assertRequiredArgs(theValues.length);
        return internalEvaluate(theValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "add";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOpString() {
        return OP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Add copy() {
        return new Add(this);
    }
}
