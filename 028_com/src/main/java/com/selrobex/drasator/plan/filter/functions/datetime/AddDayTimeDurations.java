/*
 * Adds two dayTimeDuration literals after a datatype check, passing them to
 * CalendarUtils.addDurations rather than the calendar-plus-duration helper the other built-ins
 * use.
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
 * SWRLB addDayTimeDurations built-in.<br>
 * <br>
 * Adds two xsd:dayTimeDuration values. Any other argument types result in an error.
 */
public final class AddDayTimeDurations extends AbstractFunction implements DateTimeFunction {

    public AddDayTimeDurations() {
        super(2, "http://www.w3.org/2003/11/swrlb#addDayTimeDurations");
    }

    /**
     * Replaces the argument list with exactly these two expressions.
     */
    public AddDayTimeDurations(final Expression theLeft, final Expression theRight) {
        this();
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    /**
     * Used by copy(), and the base class copies the source's state.
     */
    private AddDayTimeDurations(final AddDayTimeDurations theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both arguments have to pass the same check, so their order does not affect acceptance. A
        // yearMonthDuration in either place gives Error.
        if (assertTypedLiteral(theArgs[0], Datatype.DURATION_DAYTIME) &&
                assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            // The casts are reached only after both type checks have passed.
            return CalendarUtils.addDurations((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public AddDayTimeDurations copy() {
        return new AddDayTimeDurations(this);
    }
}
