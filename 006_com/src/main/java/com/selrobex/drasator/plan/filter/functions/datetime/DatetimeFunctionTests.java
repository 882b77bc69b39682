/*
 * JUnit tests for Now and the one-argument date and time functions. Each test builds a
 * GregorianCalendar from the current time and overwrites one or more fields. It converts the
 * calendar with DatatypeFactory into an xsd:dateTime literal, evaluates the function and checks
 * the typed result. Every test first calls assertInvalidArgs, which this class overrides so that a
 * one-argument function must also fail on an integer or a plain string. java.util.Date is written
 * out in full because this package has its own Date function class, which the short name would
 * otherwise refer to.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class DatetimeFunctionTests extends AbstractFunctionTests {
	@Test
	public void testNow() throws Exception {
		Now aNow = new Now();

		// Now takes no arguments, so 0 is passed as the expected count; the override below adds
		// its extra type checks only when this count is 1.
		assertInvalidArgs(aNow, 0);

		Value aResult = aNow.evaluate();

		// We rebuild the now to ensure consistency
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		// Milliseconds are zeroed on both sides because the test reads the clock at a different
		// moment from the function, so only the value to the second is compared.
		XMLGregorianCalendar n = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		n.setMillisecond(0);

		final Literal aLiteral = assertTypedLiteral(aResult, XMLSchema.DATETIME);
		final XMLGregorianCalendar t = aLiteral.calendarValue();
		t.setMillisecond(0);

		Assert.assertEquals(n, t);
	}

	@Test
	public void testYear() throws Exception {
		Year aYear = new Year();

		assertInvalidArgs(aYear, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		// Only the year is forced; the other fields keep the current time, and the function must
		// report just the year.
		c.set(Calendar.YEAR, 2012);

		Value aResult = aYear.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		Assert.assertEquals(2012L, assertTypedLiteral(aResult, XMLSchema.INTEGER).intValue());
	}

	@Test
	public void testMonth() throws Exception {
		Month aMonth = new Month();

		assertInvalidArgs(aMonth, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		c.set(Calendar.MONTH, 9);

		// Calendar.MONTH 9 is October, so the xsd:dateTime built from it carries month 10.
		Value aResult = aMonth.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		// months are 0 indexed
		Assert.assertEquals(10L, assertTypedLiteral(aResult, XMLSchema.INTEGER).intValue());
	}

	@Test
	public void testDay() throws Exception {
		Day aDay = new Day();

		assertInvalidArgs(aDay, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		c.set(Calendar.DAY_OF_MONTH, 11);

		Value aResult = aDay.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		Assert.assertEquals(11L, assertTypedLiteral(aResult, XMLSchema.INTEGER).intValue());
	}

	@Test
	public void testHours() throws Exception {
		Hours aHours = new Hours();

		assertInvalidArgs(aHours, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		c.set(Calendar.HOUR_OF_DAY, 14);

		Value aResult = aHours.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		Assert.assertEquals(14L, assertTypedLiteral(aResult, XMLSchema.INTEGER).intValue());
	}

	@Test
	public void testMinutes() throws Exception {
		Minutes aMinute = new Minutes();

		assertInvalidArgs(aMinute, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		c.set(Calendar.MINUTE, 11);

		Value aResult = aMinute.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		Assert.assertEquals(11L, assertTypedLiteral(aResult, XMLSchema.INTEGER).intValue());
	}

	@Test
	public void testSeconds() throws Exception {
		Seconds aSeconds = new Seconds();

		assertInvalidArgs(aSeconds, 1);

		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.util.Date());
		c.set(Calendar.SECOND, 28);

		Value aResult = aSeconds.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

		// Seconds returns an xsd:decimal, so the value is compared as a double with a tolerance of
		// 1.
		Assert.assertEquals(28.0, assertTypedLiteral(aResult, XMLSchema.DECIMAL).doubleValue(), 1);
	}

    @Test
    public void testTimeZone() throws Exception {
        Timezone tz = new Timezone();

        assertInvalidArgs(tz, 1);

        GregorianCalendar c = new GregorianCalendar();
        c.setTime(new java.util.Date());
        c.set(Calendar.YEAR, 2011);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 10);
        c.set(Calendar.HOUR_OF_DAY, 14);
        c.set(Calendar.MINUTE, 45);
        c.set(Calendar.SECOND, 13);
		// The EST zone has a fixed offset of minus five hours, which the conversion stores as -300
		// minutes and Timezone renders as the dayTimeDuration -PT5H.
		c.setTimeZone(TimeZone.getTimeZone("EST"));

        Value aResult = tz.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

        Assert.assertEquals("-PT5H", assertTypedLiteral(aResult, XMLSchema.DAYTIMEDURATION).getLabel());

        // Forcing ZONE_OFFSET to 0 gives a zero offset, which comes back as PT0S.
        c.set(Calendar.ZONE_OFFSET, 0);

	    aResult = tz.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

	    Assert.assertEquals("PT0S", assertTypedLiteral(aResult, XMLSchema.DAYTIMEDURATION).getLabel());
    }

    @Test
    public void testTZ() throws Exception {
	    TZ aTZ = new TZ();

	    assertInvalidArgs(aTZ, 1);

	    GregorianCalendar c = new GregorianCalendar();
	    c.setTime(new java.util.Date());
	    c.set(Calendar.YEAR, 2011);
	    c.set(Calendar.MONTH, 0);
	    c.set(Calendar.DAY_OF_MONTH, 10);
	    c.set(Calendar.HOUR_OF_DAY, 14);
	    c.set(Calendar.MINUTE, 45);
	    c.set(Calendar.SECOND, 13);
	    c.setTimeZone(TimeZone.getTimeZone("EST"));

	    Value aResult = aTZ.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

	    // For the same -300 minute offset, TZ returns the text -05:00.
	    Assert.assertEquals("-05:00", assertTypedLiteral(aResult, null).getLabel());

	    c.set(Calendar.ZONE_OFFSET, 0);

	    aResult = aTZ.evaluate(Values.literal(DatatypeFactory.newInstance().newXMLGregorianCalendar(c)));

	    // A zero offset is written as Z.
	    Assert.assertEquals("Z", assertTypedLiteral(aResult, null).getLabel());

	    XMLGregorianCalendar aCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);

	    // With the timezone field undefined, TZ gives an empty label rather than Z.
	    aCalendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);

	    aResult = aTZ.evaluate(Values.literal(aCalendar));

	    Assert.assertEquals("", assertTypedLiteral(aResult, null).getLabel());
    }

    @Override
	protected void assertInvalidArgs(final Function theFunc, final int... theExpected) {
		super.assertInvalidArgs(theFunc, theExpected);

		// single argument date/time functions must also reject ints and plain strings
		if (theExpected[0] == 1) {
			try {
				// Any Exception counts as a pass. Assert.fail throws an AssertionError, which is
				// an Error, so the catch below never swallows that failure.
				theFunc.evaluate(Values.literal(1));

				Assert.fail("Should not be able to eval w/ an int");
			}
			catch (Exception e) {
				// pass, can't eval w/ an int
			}

			try {
				theFunc.evaluate(Values.literal("string"));

				Assert.fail("Should not be able to eval w/ a string");
			}
			catch (Exception e) {
				// pass, can't eval w/ a string
			}
		}
	}
}
