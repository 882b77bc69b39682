/*
 * Extracts the month component, as an integer, from a date-typed literal or from a duration
 * literal, under the MONTH name and its XPath aliases. internalEvaluate checks for a literal and
 * then branches on its datatype. Calendar literals read their month field, and year-month
 * durations give the months left over after whole years. Day-time durations give zero, and
 * anything else is an error.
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

import java.util.List;

import javax.xml.datatype.Duration;

public final class Month extends AbstractFunction implements DateTimeFunction {

	Month() {
		super(1, new String[]{"MONTH", XPathFunctions.month_from_dateTime.toString(), XPathFunctions.month_from_date.toString(),
		                  XPathFunctions.months_from_duration.toString()});
	}

	public Month(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Month(final Month theExpr) {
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
			try {
				// An IllegalArgumentException from the calendar conversion is reported as Error
				// rather than thrown.
				final int aMonth = Literal.calendarValue(aLiteral).getMonth();
				return ValueOrError.Int.of(aMonth);
			} catch (final IllegalArgumentException theE) {
				return ValueOrError.Error;
			}
		}
		else if (aDatatype == Datatype.DURATION_YEARMONTH) {
			final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
			final long aMonths = CalendarUtils.toMonths(aDuration);
			// toMonths gives the total month count, and % 12 keeps only the month field: 26
			// months, which is two years and two months, gives 2.
			return ValueOrError.Int.of((int) (aMonths % 12));
		}
		else if (aDatatype == Datatype.DURATION_DAYTIME) {
			// A day-time duration has no month component, so the result is zero.
			return ValueOrError.Zero;
		}

		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Month copy(){
		return new Month(this);
	}
}
