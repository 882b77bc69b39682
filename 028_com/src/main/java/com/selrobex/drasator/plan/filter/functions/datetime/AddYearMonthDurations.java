/*
 * Adds two yearMonthDuration literals after a datatype check, passing them to
 * CalendarUtils.addDurations, which produces the ValueOrError result.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * SWRLB addYearMonthDurations built-in.<br>
 * <br>
 * Adds two xsd:yearMonthDuration values. Any other argument types result in an error.
 */
public final class AddYearMonthDurations extends AbstractFunction implements DateTimeFunction {

    public AddYearMonthDurations() {
        // Range.singleton(2) fixes the accepted argument count at exactly two.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#addYearMonthDurations");
    }

    /**
     * Replaces the argument list with exactly these two expressions.
     */
    public AddYearMonthDurations(final Expression theLeft, final Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    /**
     * Used by copy(), and the base class copies the source's state.
     */
    private AddYearMonthDurations(final AddYearMonthDurations theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both arguments have to pass the same check, so their order does not affect acceptance. A
        // dayTimeDuration in either place gives Error.
        if (assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) &&
                assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            // The casts to Literal depend on both type checks having passed.
            return CalendarUtils.addDurations((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddYearMonthDurations copy() {
        return new AddYearMonthDurations(this);
    }
}
