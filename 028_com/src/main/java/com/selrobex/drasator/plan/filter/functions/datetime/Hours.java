/*
 * Extracts the hour component, as an integer, from a time-typed literal or from a duration
 * literal, under the HOURS name and its XPath aliases. internalEvaluate checks that the single
 * argument is a literal and branches on its datatype. Calendar values give their hour field, and
 * day-time durations give the hours left after whole days are removed. Year-month durations give
 * zero, and any other datatype is an error.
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

public final class Hours extends AbstractFunction implements DateTimeFunction {

	public Hours() {
		super(1, new String[]{"HOURS", XPathFunctions.hours_from_dateTime.toString(), XPathFunctions.hours_from_time.toString(),
		                     XPathFunctions.hours_from_duration.toString()});
	}

	public Hours(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Hours(final Hours theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];
		final Datatype aDatatype = aLiteral.datatype();

		// An IllegalArgumentException while reading the calendar value is turned into an Error
		// result instead of being thrown.
		if (DateTimeFunction.isTimeType(aDatatype)) {
			try {
				return ValueOrError.Int.of(Literal.calendarValue(aLiteral).getHour());
			} catch (final IllegalArgumentException theE) {
				return ValueOrError.Error;
			}
		}
		else if (aLiteral.datatype()==Datatype.DURATION_DAYTIME) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			final long aMillis = CalendarUtils.toMillis(aDuration);
			// Seconds are taken modulo one day before dividing by 3,600, so whole days drop out:
			// 90,000,000 ms is 90,000 s, 90,000 % 86,400 = 3,600, giving 1 hour.
			final long aHours = (aMillis / 1000) % (24*60*60) / 3600;
			return ValueOrError.General.of(Values.literal(aHours, Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			// A year-month duration has no hour component, so the result is zero.
			return ValueOrError.Int.Zero;
		}

		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Hours copy(){
		return new Hours(this);
	}
}
