/*
 * Extracts the day component, as an integer literal, from a date-typed literal or from a duration
 * literal, under the DAY name and its XPath aliases. internalEvaluate first checks that the single
 * argument is a literal and then branches on its datatype. Calendar literals read their day field,
 * and day-time durations are converted to milliseconds and divided into whole days. Year-month
 * durations give zero, and any other datatype is an error.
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

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

public final class Day extends AbstractFunction implements DateTimeFunction {
	Day() {
		// Arity is fixed at one, and the name array lets this one class answer to the plain
		// keyword and to the three XPath function names.
		super(1, new String[]{"DAY", XPathFunctions.day_from_dateTime.toString(), XPathFunctions.day_from_date.toString(),
		                      XPathFunctions.days_from_duration.toString()});
	}

	/**
	 * setArgs installs the given list after this() has set the arity and names.
	 */
	public Day(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Day(final Day theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];
		final Datatype aDatatype = aLiteral.datatype();

		if (DateTimeFunction.isDateType(aDatatype)) {
			final XMLGregorianCalendar aCal = Literal.calendarValue(aLiteral);
			return ValueOrError.General.of(Values.literal(aCal.getDay(), Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_DAYTIME) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			final long aMillis = CalendarUtils.toMillis(aDuration);
			// Integer division truncates: 90,000,000 ms (25 hours) gives 1 day, and the leftover
			// hour is what Hours reports for the same duration.
			final long aDays = aMillis / (24 * 60 * 60 * 1000);
			return ValueOrError.General.of(Values.literal(aDays, Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			// A year-month duration has no day component, so the result is the integer zero rather
			// than an error.
			return ValueOrError.Int.Zero;
		}

		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Day copy(){
		return new Day(this);
	}
}
