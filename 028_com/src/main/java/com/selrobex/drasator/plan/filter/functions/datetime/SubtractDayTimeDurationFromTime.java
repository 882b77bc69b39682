package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * Subtracts an xsd:dayTimeDuration from an xsd:time
 *
 */
public final class SubtractDayTimeDurationFromTime extends AbstractFunction implements DateTimeFunction {

    public SubtractDayTimeDurationFromTime() {
        // Arity is fixed at exactly two arguments; the string is the registered name.
        super(Range.singleton(2), "subtractDayTimeDurationFromTime");
    }

    public SubtractDayTimeDurationFromTime(final Expression theLeft, final Expression theRight) {
        this();

        // The time comes first and the duration second, matching the order internalEvaluate reads
        // them in.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private SubtractDayTimeDurationFromTime(final SubtractDayTimeDurationFromTime theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
        // Argument 0 must be typed xsd:time and argument 1 xsd:dayTimeDuration; this shares the
        // calendar-minus-duration helper with the date and dateTime variants.
        return CalendarUtils.subtractDurationFromCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.TIME),
                                                          assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractDayTimeDurationFromTime copy() {
        // The copy goes through the private constructor, which passes all state to the superclass.
        return new SubtractDayTimeDurationFromTime(this);
    }
}
