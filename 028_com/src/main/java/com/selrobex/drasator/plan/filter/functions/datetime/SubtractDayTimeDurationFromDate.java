/*
 * Implements a two-argument function that subtracts an xsd:dayTimeDuration literal from an
 * xsd:date literal. It is created with no arguments or with the date and duration expressions. At
 * evaluation it checks both datatypes in order and passes the pair to
 * CalendarUtils.subtractDurationFromCalendar. A mismatch returns ValueOrError.Error instead of an
 * exception.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * Subtracts an xsd:dayTimeDuration from an xsd:date
 *
 */
public final class SubtractDayTimeDurationFromDate extends AbstractFunction implements DateTimeFunction {

    public SubtractDayTimeDurationFromDate() {
        // The arity is fixed at exactly two.
        super(Range.singleton(2), "subtractDayTimeDurationFromDate");
    }

    public SubtractDayTimeDurationFromDate(final Expression theLeft, final Expression theRight) {
        this();

        // The date goes first and the duration second, matching the type checks in
        // internalEvaluate.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private SubtractDayTimeDurationFromDate(final SubtractDayTimeDurationFromDate theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Order is enforced: a duration in the first position fails the check even when the second
        // argument is a date.
        if (assertTypedLiteral(theArgs[0], Datatype.DATE) && assertTypedLiteral(theArgs[1], Datatype.DURATION_DAYTIME)) {
            // The same helper serves the dateTime and time variants, so it takes the calendar kind
            // from the literal it is given.
            return CalendarUtils.subtractDurationFromCalendar((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractDayTimeDurationFromDate copy() {
        return new SubtractDayTimeDurationFromDate(this);
    }
}
