/*
 * Casts one argument to an xsd:dateTimeStamp, which here requires a full date and a timezone.
 * String labels and date, dateTime or dateTimeStamp literals become an XMLGregorianCalendar and go
 * through castCalendarToDateTimeStamp, which checks the fields and fills missing time parts before
 * wrapping a CalendarLiteral. Integers are read as epoch milliseconds in UTC. Null, non-literal or
 * other datatypes and parse failures give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.vocabs.XSD;

import java.time.Instant;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public final class DateTimeStampCast extends AbstractFunction implements CastFunction {

	public DateTimeStampCast() {
		super(1, "xsd:dateTimeStamp", XSD.DATETIMESTAMP.toString());
	}

	private DateTimeStampCast(final DateTimeStampCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}
		// Stays the error value for datatypes no branch below matches, such as a boolean or a
		// double.
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			try {
				if (EvalUtil.isStringLiteral(aLiteral)) {
					final ValueOrError.Calendar tmpResult = EvalUtil.toCalendar(aLiteral.label());
					if (!tmpResult.isError()) {
						aResultValue = castCalendarToDateTimeStamp(tmpResult.rawValue());
					}
				}
				else if (XMLDatatypes.isIntegerDatatype(aLiteral.datatype())) {
					final GregorianCalendar c = GregorianCalendar.from(Instant.ofEpochMilli(Literal.longValue(aLiteral))
					                                                          .atZone(ZoneId.of("UTC")));
					final XMLGregorianCalendar xmlc = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(c);
					// The UTC calendar built from epoch milliseconds already carries a date, a
					// time and an offset, so this path builds the literal directly.
					aResultValue = ValueOrError.General.of(Values.literal(xmlc, Datatype.DATETIMESTAMP));
				}
				else if (aLiteral.datatype() == Datatype.DATE || aLiteral.datatype() == Datatype.DATETIME
				         || aLiteral.datatype() == Datatype.DATETIMESTAMP) {
					if (aLiteral instanceof CalendarLiteral) {
						// Cloned because castCalendarToDateTimeStamp may set hour, minute and
						// second, and those writes then land on the copy instead of on the
						// calendar that unwrap returns.
						aResultValue = castCalendarToDateTimeStamp((XMLGregorianCalendar) ((CalendarLiteral) aLiteral).unwrap().clone());
					}
					else {
						// Calendar-typed literals of another Literal class are parsed again from
						// their label.
						final ValueOrError.Calendar calendar = EvalUtil.toCalendar(aLiteral.label());
						if (!calendar.isError()) {
							aResultValue = castCalendarToDateTimeStamp(calendar.rawValue());
						}
					}
				}
			}
			catch (final IllegalArgumentException e) {
				aResultValue = ValueOrError.Error; // ignore and return error value
			}
		}
		return aResultValue;
	}

	/**
	 * Rejects a calendar without year, month, day or timezone and treats a missing hour, minute or
	 * second as zero, changing the calendar it is given; a date with a timezone becomes midnight
	 * at that offset, while a dateTime without a timezone gives an error.
	 */
	private ValueOrError castCalendarToDateTimeStamp(final javax.xml.datatype.XMLGregorianCalendar xmlc) {
		if (xmlc.getYear() == DatatypeConstants.FIELD_UNDEFINED || xmlc.getMonth() == DatatypeConstants.FIELD_UNDEFINED
		    || xmlc.getDay() == DatatypeConstants.FIELD_UNDEFINED || xmlc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			return ValueOrError.Error;
		}
		if (xmlc.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
			xmlc.setHour(0);
		}
		if (xmlc.getMinute() == DatatypeConstants.FIELD_UNDEFINED) {
			xmlc.setMinute(0);
		}
		if (xmlc.getSecond() == DatatypeConstants.FIELD_UNDEFINED) {
			xmlc.setSecond(0);
		}
		return ValueOrError.General.of(new CalendarLiteral(xmlc, Datatype.DATETIMESTAMP));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DateTimeStampCast copy() {
		return new DateTimeStampCast(this);
	}
}
