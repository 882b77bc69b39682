/*
 * Implements the TIMEZONE filter function, also registered under the three XPath timezone-from
 * IRIs. It reads the timezone offset of one date/time literal and returns it as a dayTimeDuration
 * literal. A value without a timezone, a non-date/time argument, or a label that cannot be parsed
 * all produce an error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

public final class Timezone extends AbstractFunction implements DateTimeFunction {

    public Timezone() {
        super(1,
              "TIMEZONE",
              XPathFunctions.timezone_from_dateTime.toString(),
              XPathFunctions.timezone_from_date.toString(),
              XPathFunctions.timezone_from_time.toString());
    }

    public Timezone(final List<Expression> theArgs) {
        this();

        setArgs(theArgs);
    }

    private Timezone(final Timezone theExpr) {
        super(theExpr);
    }

    /**
     * Returns the fixed name no matter which registered IRI the call was built from.
     */
    @Override
    public String toString() {
        return "TIMEZONE";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (!assertLiteral(theArgs[0], DateTimeFunction::isDateTimeType)) {
            return ValueOrError.Error;
        }

        try {
            final Literal aLiteral = (Literal)theArgs[0];
            final XMLGregorianCalendar aCal = Literal.calendarValue(aLiteral);
            final int aTimezoneOffset = aCal.getTimezone();
            // Integer.MIN_VALUE is what XMLGregorianCalendar reports for an undefined timezone,
            // and such values fall through to the error result.
            if (Integer.MIN_VALUE != aTimezoneOffset) {
                // The offset in minutes becomes milliseconds for the duration. For example, -300
                // minutes gives -18,000,000 ms, a negative five-hour duration.
                return ValueOrError.General.of(Values.literal(CalendarUtils.newDurationDayTime(TimeUnit.MINUTES.toMillis(aTimezoneOffset)), Datatype.DURATION_DAYTIME));
            }
        }
        catch (IllegalArgumentException e) {
            // thrown if a String could not be converted to a XMLGregorianCalendar
        }
        // Reached when the timezone is undefined or the calendar parse threw.
        return ValueOrError.Error;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Timezone copy() {
        return new Timezone(this);
    }
}
