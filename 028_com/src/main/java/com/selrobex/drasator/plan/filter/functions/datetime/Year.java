/*
 * Implements the YEAR filter function, also registered under the XPath year-from-dateTime,
 * year-from-date and years-from-duration IRIs. It takes one literal and chooses its result by
 * datatype. Date types give the calendar year, a yearMonthDuration gives its whole years, and a
 * dayTimeDuration gives zero. Any other datatype gives an error value.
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

public final class Year extends AbstractFunction implements DateTimeFunction {

	public Year() {
		super(1, "YEAR", XPathFunctions.year_from_dateTime.toString(), XPathFunctions.year_from_date.toString(), XPathFunctions.years_from_duration.toString());
	}

	public Year(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private Year(final Year theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];
		final Datatype aDatatype = aLiteral.datatype();

		// Date types are parsed into a calendar. A label that cannot be parsed yields an error
		// value instead of propagating the exception.
		if (DateTimeFunction.isDateType(aDatatype)) {
			try {
				return ValueOrError.Int.of(Literal.calendarValue(aLiteral).getYear());
			}
			catch (IllegalArgumentException e) {
				// thrown if a String could not be converted to a XMLGregorianCalendar
				return ValueOrError.Error;
			}
		}
        else if (aDatatype == Datatype.DURATION_YEARMONTH) {
            final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);

            // The duration is folded into total months, and integer division keeps only whole
            // years. For example, 30 months gives 2 and -30 months gives -2, since Java division
            // truncates toward zero.
            final long aMonths = CalendarUtils.toMonths(aDuration);

            final long aYears = aMonths / 12;

			return ValueOrError.General.of(Values.literal(aYears, Datatype.INTEGER));
		}
        else if (aDatatype == Datatype.DURATION_DAYTIME) {
            // A dayTimeDuration has no year component, so its year count is zero.
            return ValueOrError.Zero;
        }
        else {
            return ValueOrError.Error;
        }
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Year copy() {
		return new Year(this);
	}
}
