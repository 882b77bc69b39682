/*
 * Returns the timezone offset of a date or time literal as an xsd:dayTimeDuration. The calendar
 * holds the offset in minutes; it is converted to milliseconds and handed to
 * CalendarUtils.newDurationDayTime. An argument rejected by EvalUtil.isDateTimeType gives an
 * error, as does a value that fails to parse or has no timezone. TZ instead returns an empty
 * string when the timezone is missing.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.EvalUtil;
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

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Returns the timezone of the input value as an <code>xsd:dayTimeDuration</code> value.</p>
 */
public final class Timezone extends AbstractFunction implements DateTimeFunction {

	public Timezone() {
		super(1, "TIMEZONE", XPathFunctions.timezone_from_dateTime.toString(), XPathFunctions.timezone_from_date.toString(), XPathFunctions.timezone_from_time.toString());
	}

	public Timezone(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Timezone(Timezone theExpr) {
		super(theExpr);
	}
	
	/**
	 * The fixed function name, whatever the arguments.
	 */
	@Override
	public String toString() {
		return "TIMEZONE";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// EvalUtil.isDateTimeType decides which datatypes are accepted; the rest become an error
		// before the cast.
		if (!assertLiteral(theArgs[0], EvalUtil::isDateTimeType)) {
			return ValueOrError.Error;
		}

		try {
			Literal aLiteral = (Literal) theArgs[0];
			final XMLGregorianCalendar aCal = Literal.calendarValue(aLiteral);
	
			final int aTimezoneOffset = aCal.getTimezone();
			
			if (DatatypeConstants.FIELD_UNDEFINED != aTimezoneOffset) {
				// For example, an offset of -300 minutes becomes -18,000,000 ms before it is
				// turned into the duration literal.
				return ValueOrError.General.of(Values.literal(CalendarUtils.newDurationDayTime(TimeUnit.MINUTES.toMillis(aTimezoneOffset)), Datatype.DURATION_DAYTIME));
			}
		} catch (IllegalArgumentException e) {
			// invalid calendar value, reported as an error below
		}

		// Reached both when the timezone is undefined and when parsing threw.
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
