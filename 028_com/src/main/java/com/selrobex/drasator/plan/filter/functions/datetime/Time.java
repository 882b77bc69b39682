/*
 * Implements the swrlb time builtin: it builds a time-only XMLGregorianCalendar literal from an
 * integer hour and minute, a decimal second and an optional timezone string. It takes three or
 * four arguments. A mistyped argument yields an error value instead of an exception.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

public final class Time extends AbstractFunction implements DateTimeFunction {

	public Time() {
		super(Range.closed(3, 4), Values.iri("http://www.w3.org/2003/11/swrlb#time").toString());
	}

	public Time(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private Time(final Time theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (assertTypedLiteral(theArgs[0], Datatype.INTEGER) &&
			assertTypedLiteral(theArgs[1], Datatype.INTEGER)
			&& assertTypedLiteral(theArgs[2], Datatype.DECIMAL)) {

			final Literal aHour = (Literal) theArgs[0];
			final Literal aMinute = (Literal) theArgs[1];
			final Literal aSecond = (Literal) theArgs[2];
			Literal aTZ = null;
			if (theArgs.length == 4) {
				if (!assertStringLiteral(theArgs[3])) {
					return ValueOrError.Error;
				}

				aTZ = (Literal) theArgs[3];
			}

			// A fresh calendar starts with every field undefined. Only hour, minute, second and
			// possibly timezone are set, so the result is a time with no date part.
			XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
			final BigDecimal aSecondValue = Literal.decimalValue(aSecond);

			date.setHour(Literal.intValue(aHour));
			date.setMinute(Literal.intValue(aMinute));

			// Whole seconds are stored here, and the remainder is added below as a fractional
			// second. For example, 12.5 gives second 12 and fraction 0.5.
			date.setSecond(aSecondValue.intValue());
			if (aTZ != null) {
				String aTZValue = aTZ.label();
				// A bare offset such as "+05:30" becomes "GMT+05:30", which TimeZone parses to a
				// raw offset of 19,800,000 ms, or 330 minutes. An ID that TimeZone does not
				// recognise resolves to GMT, offset 0.
				if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
					aTZValue = "GMT" + aTZValue;
				}
				date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
			}

			final BigDecimal difference = aSecondValue.subtract(new BigDecimal(date.getSecond()));
			// A fraction is set only when one exists, so whole-second input produces no fractional
			// part.
			if (difference.compareTo(BigDecimal.ZERO) != 0) {
				date.setFractionalSecond(difference);
			}

			return ValueOrError.General.of(Values.literal(date));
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
	public Time copy() {
		return new Time(this);
	}
}
