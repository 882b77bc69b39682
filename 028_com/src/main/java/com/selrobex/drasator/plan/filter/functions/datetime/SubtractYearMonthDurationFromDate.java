/*
 * Implements a two-argument function that subtracts an xsd:yearMonthDuration literal from an
 * xsd:date literal. It is constructed empty or from the date and duration expressions. At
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
 * Subtracts an xsd:yearMonthDuration from an xsd:date
 *
 */
public final class SubtractYearMonthDurationFromDate extends AbstractFunction implements DateTimeFunction {

    public SubtractYearMonthDurationFromDate() {
        // Range.closed(2, 2) admits only 2, so it has the same effect as the singleton range used
        // by the sibling functions.
        super(Range.closed(2, 2), "subtractYearMonthDurationFromDate");
    }

    public SubtractYearMonthDurationFromDate(final Expression theLeft, final Expression theRight) {
        this();

        // The date must come first and the duration second.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private SubtractYearMonthDurationFromDate(final SubtractYearMonthDurationFromDate theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The duration must be yearMonth, and a dayTimeDuration here is rejected because it
        // belongs to the dayTime variant.
        if (assertTypedLiteral(theArgs[0], Datatype.DATE) && assertTypedLiteral(theArgs[1], Datatype.DURATION_YEARMONTH)) {
            // The same calendar helper serves both duration kinds and takes the kind from the
            // literal's datatype.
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
    public SubtractYearMonthDurationFromDate copy() {
        return new SubtractYearMonthDurationFromDate(this);
    }
}
