/*
 * Casts one argument to an xsd:dateTime value in two stages. The first stage turns the literal
 * into a candidate: a string label is parsed by EvalUtil.toCalendar, an integer is read as
 * milliseconds since the Unix epoch in UTC, and any other literal is carried over unchanged. The
 * second stage switches on the candidate's datatype: a dateTime is returned as it is, a date or
 * dateTimeStamp is rebuilt as a dateTime from its calendar, and anything else becomes an error.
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
import com.drasator.stark.vocabs.XSD;

import java.time.Instant;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

public final class DateTimeCast extends AbstractFunction implements CastFunction {

	public DateTimeCast() {
		super(1, "xsd:dateTime", XSD.DATETIME.toString());
	}

	private DateTimeCast(final DateTimeCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			try {
				if (EvalUtil.isStringLiteral(aLiteral)) {
					aResultValue = EvalUtil.toCalendar(aLiteral.label());
				}
				else if (XMLDatatypes.isIntegerDatatype(aLiteral.datatype())) {
					// For example the integer 1500 becomes a calendar 1.5 seconds after the epoch
					// with a zero UTC offset.
					final GregorianCalendar c = GregorianCalendar.from(Instant.ofEpochMilli(Literal.longValue(aLiteral))
					                                                          .atZone(ZoneId.of("UTC")));
					final XMLGregorianCalendar xmlc = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(c);
					aResultValue = ValueOrError.Calendar.of(xmlc);
				}
				else {
					aResultValue = ValueOrError.General.of(aLiteral);
				}
			}
			catch (final IllegalArgumentException e) {
				// NumberFormatException from reading the integer is a subclass of
				// IllegalArgumentException, so it is caught here too.
				aResultValue = ValueOrError.Error; // ignore and return error value
			}
		}
		if (aResultValue.isError()) {
			return aResultValue;
		}

		final Literal aLiteral = (Literal) aResultValue.value();
		switch (aLiteral.datatype()) {
			case DATETIME:
				return aResultValue;
			case DATE:
			case DATETIMESTAMP: {
				final XMLGregorianCalendar aCalendar = Literal.calendarValue(aLiteral);
				return ValueOrError.General.of(Values.literal(aCalendar, Datatype.DATETIME));
			}
			default:
				return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DateTimeCast copy() {
		return new DateTimeCast(this);
	}
}
