/*
 * Evaluates the built-in by checking that the first argument is a dateTime and the second a
 * dayTimeDuration, then returns the result of CalendarUtils.addDurationToCalendar.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * SWRLB addDayTimeDurationToDateTime built-in.<br>
 * <br>
 * Adds the xsd:dayTimeDuration value given as the second argument to the xsd:dateTime value given as the first
 * argument. Any other argument types result in an error.
 */
public final class AddDayTimeDurationToDateTime extends AbstractFunction implements DateTimeFunction {

    public AddDayTimeDurationToDateTime() {
        super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurationToDateTime");
    }

    /**
     * Replaces the argument list with exactly these two expressions, in this order. The first is
     * the dateTime and the second is the duration.
     */
    public AddDayTimeDurationToDateTime(final Expression theLeft, final Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    /**
     * Used by copy(), and the base class copies the source's state.
     */
    private AddDayTimeDurationToDateTime(final AddDayTimeDurationToDateTime theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The position of each argument is checked. A dateTime in the second place or a duration
        // in the first gives Error, as does a plain date instead of a dateTime.
        if (assertTypedLiteral(theArgs[0], Datatype.DATETIME) &&
                assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            // The casts are reached only after both type checks have passed.
            return CalendarUtils.addDurationToCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddDayTimeDurationToDateTime copy() {
        return new AddDayTimeDurationToDateTime(this);
    }
}
