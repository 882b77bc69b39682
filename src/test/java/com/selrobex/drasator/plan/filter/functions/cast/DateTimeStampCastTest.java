package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * xsd:dateTimeStamp casts: a date, dateTime or string with year, month, day and timezone becomes a dateTimeStamp
 * (missing time fields are zero); anything without a timezone, or of another type, is a type error.
 */
public class DateTimeStampCastTest {

	private static ValueOrError cast(final Literal theLiteral) {
		return new DateTimeStampCast().evaluate(ValueOrError.General.of(theLiteral));
	}

	@Test
	public void dateWithTimezoneBecomesMidnightOfThatDay() {
		final Literal aDate = Values.literal(Values.DATATYPE_FACTORY.newXMLGregorianCalendar("2020-01-02Z"), Datatype.DATE);

		final ValueOrError aResult = cast(aDate);

		final Literal aStamp = (Literal) aResult.value();
		assertEquals(Datatype.DATETIMESTAMP, aStamp.datatype());
		assertEquals("2020-01-02T00:00:00Z", aStamp.label());
		// the cast leaves its argument as it was
		assertEquals("2020-01-02Z", aDate.label());
	}

	@Test
	public void stringWithTimezoneIsCast() {
		final Literal aStamp = (Literal) cast(Values.literal("2021-06-30T12:30:00+02:00")).value();

		assertEquals(Datatype.DATETIMESTAMP, aStamp.datatype());
		assertEquals("2021-06-30T12:30:00+02:00", aStamp.label());
	}

	@Test
	public void valueWithoutTimezoneIsAnError() {
		assertTrue(cast(Values.literal(Values.DATATYPE_FACTORY.newXMLGregorianCalendar("2020-01-02"), Datatype.DATE)).isError());
		assertTrue(cast(Values.literal("2021-06-30T12:30:00")).isError());
	}

	@Test
	public void otherTypesAreErrors() {
		assertTrue(cast(Values.literal(true)).isError());
		assertTrue(cast(Values.literal("not a date")).isError());
		assertTrue(new DateTimeStampCast().evaluate(ValueOrError.General.of(Values.iri("urn:a"))).isError());
	}
}
