/*
 * Builds a calendar literal from integer year, month and day arguments plus an optional time-zone
 * string. Each bad argument type or out-of-range month or day yields ValueOrError.Error rather
 * than an exception. Evaluation goes through internalEvaluate, visitors dispatch through accept,
 * and copy duplicates the function through the private copy constructor.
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

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;


public final class Date extends AbstractFunction implements DateTimeFunction {

	public Date() {
		// Accepts three or four arguments, registered under the SWRL built-in namespace.
		super(Range.closed(3,4), SWRLB.NS + "date");
	}

	public Date(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Date(final Date theDate) {
		super(theDate);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!(assertTypedLiteral(theArgs[0], Datatype.INTEGER) && assertTypedLiteral(theArgs[1], Datatype.INTEGER)
		      && assertTypedLiteral(theArgs[2], Datatype.INTEGER))) {
			return ValueOrError.Error;
		}
		if (theArgs.length == 4 && !assertStringLiteral(theArgs[3])) {
			return ValueOrError.Error;
		}
		// The optional fourth argument names the time zone; it was checked above to be a string
		// literal.
		Literal aTZ = (theArgs.length == 4) ? (Literal) theArgs[3] : null;

		XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
		date.setYear(Literal.integerValue((Literal) theArgs[0]));
		// XMLGregorianCalendar setters throw IllegalArgumentException when a value is out of
		// range, such as month 13; that is a type error here.
		try {
			date.setMonth(Literal.intValue((Literal) theArgs[1]));
			date.setDay(Literal.intValue((Literal) theArgs[2]));
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
		if (aTZ != null) {
			// raw offset of the named time zone or signed offset, converted from milliseconds to minutes
			final String aLabel = aTZ.label();
			// A signed label such as "+05:30" becomes "GMT+05:30" so TimeZone parses it as a
			// custom offset; other labels are zone IDs, and an unknown ID falls back to GMT,
			// giving offset 0.
			final String aID = (aLabel.startsWith("+") || aLabel.startsWith("-")) ? "GMT" + aLabel : aLabel;
			// getRawOffset ignores daylight saving; "+05:30" gives 19800000 ms, stored as 330
			// minutes.
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aID).getRawOffset()));
		}
		return ValueOrError.General.of(Values.literal(date));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Date copy() {
		return new Date(this);
	}
}
