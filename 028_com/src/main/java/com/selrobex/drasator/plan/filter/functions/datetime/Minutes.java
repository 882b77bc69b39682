/*
 * Extracts the minute component, as an integer, from a time-typed literal or from a duration
 * literal, under the MINUTES name and its XPath aliases. The structure matches Hours: a literal
 * check, then a branch on datatype. The branches read the calendar's minute field, reduce a
 * day-time duration's milliseconds, or give zero for year-month durations.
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

public final class Minutes extends AbstractFunction implements DateTimeFunction{
	public Minutes() {
		super(1, new String[]{"MINUTES", XPathFunctions.minutes_from_dateTime.toString(), XPathFunctions.minutes_from_time.toString(), XPathFunctions.minutes_from_duration.toString()});
	}

	public Minutes(final List<Expression> theArgs){
		this();
		setArgs(theArgs);
	}

	private Minutes(final Minutes theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0])){
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal)theArgs[0];
		final Datatype aDatatype = aLiteral.datatype();

		if (DateTimeFunction.isTimeType(aDatatype)) {
			try{
				// An IllegalArgumentException while reading the calendar value becomes an Error
				// result.
				return ValueOrError.Int.of(Literal.calendarValue(aLiteral).getMinute());
			}catch (final IllegalArgumentException theE) {
				return ValueOrError.Error;
			}
		} else if (aDatatype==Datatype.DURATION_DAYTIME){
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			final long aMillis = CalendarUtils.toMillis(aDuration);
			// Milliseconds are truncated to seconds, reduced modulo an hour and then divided by
			// 60: 5,400,500 ms is 5,400 s, 5,400 % 3,600 = 1,800, and 1,800 / 60 = 30 minutes.
			final long aHours = (aMillis / 1000) % (3600) / 60;
			return ValueOrError.General.of(Values.literal(aHours, Datatype.INTEGER));
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH){
			// A year-month duration has no minute component, so the result is zero.
			return ValueOrError.Int.Zero;
		}

		return ValueOrError.Error;
	}


	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Minutes copy(){
		return new Minutes(this);
	}
}
