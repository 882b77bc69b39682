/*
 * Builds an XML dateTime literal from six or seven evaluated arguments: integer year, month, day,
 * hour and minute, a decimal second, and an optional string time zone. Evaluation checks every
 * argument type first, fills a fresh calendar field by field, then applies the zone offset and any
 * fractional seconds; a type mismatch or out-of-range field yields the error value instead.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;


/**
 * <p>The function component of <code>dateTime(y,mo,d,h,mi,s[,tz])</code>. The constructor form of SWRLB:dateTime.</p>
 *
 */
public final class DateTime extends AbstractFunction implements DateTimeFunction {

	public DateTime() {
		// Accepts exactly six arguments, or seven when a time zone string is given.
		super(Range.closed(6, 7), SWRLB.NS + "dateTime");
	}

	public DateTime(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	/**
	 * Copy constructor behind copy().
	 */
	private DateTime(final DateTime theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Indices 0 to 4 (year through minute) must be integers; the seconds argument at index 5
		// is checked separately as a decimal.
		for (int i = 0; i < 5; i++) {
			if (!assertTypedLiteral(theArgs[i], Datatype.INTEGER)) {
				return ValueOrError.Error;
			}
		}
		if (!assertTypedLiteral(theArgs[5], Datatype.DECIMAL) || (theArgs.length == 7 && !assertStringLiteral(theArgs[6]))) {
			return ValueOrError.Error;
		}
		final BigDecimal aSecond = Literal.decimalValue((Literal) theArgs[5]);
		final Literal aTZ = theArgs.length == 7 ? (Literal) theArgs[6] : null;

		XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();

		try {
			date.setYear(Literal.integerValue((Literal) theArgs[0]));
			date.setMonth(Literal.intValue((Literal) theArgs[1]));
			date.setDay(Literal.intValue((Literal) theArgs[2]));
			date.setHour(Literal.intValue((Literal) theArgs[3]));
			date.setMinute(Literal.intValue((Literal) theArgs[4]));
			// Only whole seconds go here: 30.25 sets 30 and the remaining 0.25 is applied as the
			// fractional second below.
			date.setSecond(aSecond.intValue());
		}
		catch (IllegalArgumentException e) {
			// a field out of its range (month 13) is a type error
			return ValueOrError.Error;
		}

		if (aTZ != null) {
			String aTZValue = aTZ.label();
			if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
				// Note: custom offsets have "GMT" prepended or they can't be parsed by TimeZone
				aTZValue = "GMT" + aTZValue;
			}

			// The raw offset in milliseconds becomes minutes, so "+05:30" turns into "GMT+05:30",
			// giving 19,800,000 ms and 330 minutes; an ID TimeZone does not recognise falls back
			// to GMT, offset 0.
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
		}

		// compareTo rather than equals, so a value like 30.00 counts as zero despite its scale and
		// no fractional second is set.
		final BigDecimal difference = aSecond.subtract(new BigDecimal(date.getSecond()));
		if (difference.compareTo(BigDecimal.ZERO) != 0) {
			date.setFractionalSecond(difference);
		}

		return ValueOrError.General.of(Values.literal(date));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DateTime copy() {
		return new DateTime(this);
	}
}
