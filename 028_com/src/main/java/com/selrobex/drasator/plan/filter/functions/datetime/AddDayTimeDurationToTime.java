/*
 * Evaluates the built-in by checking that the first argument is a time and the second a
 * dayTimeDuration, then returns the result of CalendarUtils.addDurationToCalendar.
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
 * SWRLB addDayTimeDurationToTime built-in.<br>
 * <br>
 * Adds the xsd:dayTimeDuration value given as the second argument to the xsd:time value given as the first
 * argument. Any other argument types result in an error.
 */
public final class AddDayTimeDurationToTime extends AbstractFunction implements DateTimeFunction {

    public AddDayTimeDurationToTime() {
        // Range.singleton(2) fixes the accepted argument count at exactly two.
        super(Range.singleton(2), "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToTime");
    }

    /**
     * Replaces the argument list with exactly these two expressions. The first is the time and the
     * second is the duration.
     */
    public AddDayTimeDurationToTime(final Expression theLeft, final Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    /**
     * Used by copy(), and the base class copies the source's state.
     */
    private AddDayTimeDurationToTime(final AddDayTimeDurationToTime theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // A time must come first and a dayTimeDuration second. A dateTime in the first place fails
        // the TIME check and gives Error.
        if (assertTypedLiteral(theArgs[0], Datatype.TIME) &&
                assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            // The casts to Literal depend on both type checks having passed.
            return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddDayTimeDurationToTime copy() {
        return new AddDayTimeDurationToTime(this);
    }
}
