/*
 * JUnit tests for the cast functions in this package, built on AbstractFunctionTests, whose VF
 * factory and assertInvalidArgs helper they use. Each test creates a cast directly, checks its
 * name against the XSD datatype IRI and checks its argument-count handling. Accepted inputs are
 * then evaluated inside one try block that turns any exception into a failure. Each rejected input
 * gets its own try block, where the call must throw; if it returns, the fail call inside that
 * block reports it. The double, float and decimal casts share one set of expectations through
 * assertFPCast.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunctionTests;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.TimeZone;

import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.XMLSchema;

import static java.lang.String.format;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CastFunctionTests extends AbstractFunctionTests {

	@Test
	public void dateTimeCast() {

		DateTimeCast aCast = new DateTimeCast();
		assertEquals(XMLSchema.DATETIME.stringValue(), aCast.getName());
		assertInvalidArgs(aCast, 1);
		try {

			// The expected labels end in the JVM default zone's raw offset, written as a sign
			// followed by HH:MM.
			final TimeZone aTimeZone = TimeZone.getDefault();
			final int aOffset = aTimeZone.getRawOffset();
			final int aOffsetAbs = Math.abs(aOffset);
			// Hours come from dividing the absolute offset in milliseconds by 3,600,000, and
			// minutes from dividing by 60,000 and taking the result modulo 60. For example,
			// -19,800,000 ms gives "-05:30", 3,600,000 gives "+01:00" and zero gives "+00:00".
			final String aOffsetStr = format("%s%02d:%02d", (aOffset>=0? "+" : "-"), (aOffsetAbs / 3600000), (aOffsetAbs / 60000 % 60));

			// Plain strings are expanded to a full date-time: a year alone becomes midnight on 1
			// January, and a date becomes midnight on that day.
			assertEquals(ValueFactoryImpl.getInstance().createLiteral("2009-01-01T00:00:00" + aOffsetStr, XMLSchema.DATETIME), aCast.evaluate(ValueFactoryImpl.getInstance().createLiteral("2009")));
			assertEquals(ValueFactoryImpl.getInstance().createLiteral("2009-01-10T00:00:00" + aOffsetStr, XMLSchema.DATETIME), aCast.evaluate(ValueFactoryImpl.getInstance().createLiteral("2009-01-10")));
			assertEquals(ValueFactoryImpl.getInstance().createLiteral("2009-01-10T12:11:10" + aOffsetStr, XMLSchema.DATETIME), aCast.evaluate(ValueFactoryImpl.getInstance().createLiteral("2009-01-10T12:11:10")));
			// Literals already typed xsd:dateTime come back unchanged, even when the label, like
			// "2009", is not a full date-time.
			assertEquals(VF.createLiteral("2009", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("2009", XMLSchema.DATETIME)));
			assertEquals(VF.createLiteral("2009-01-10", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("2009-01-10", XMLSchema.DATETIME)));
			assertEquals(VF.createLiteral("2009-01-10T12:11:10", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("2009-01-10T12:11:10", XMLSchema.DATETIME)));

		} catch (Exception ex) {
			// Turns an exception from evaluate into a test failure carrying its message.
			fail(ex.getMessage());
		}

		// fail throws AssertionError, which is an Error and not an Exception, so the catch below
		// does not swallow it. The expected value is never compared, because evaluate must throw
		// before assertEquals runs.
		try {
			assertEquals(VF.createLiteral("2009", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("not a date")));
			fail("should not be able to cast an unparseable date as a date");
		}
		catch (Exception e) {
			// expected
		}
		try {
			// Rejects a year followed by a bare dash.
			assertEquals(VF.createLiteral("2009-01-10", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("2009-")));
			fail("should not be able to cast an unparseable date as a date");
		}
		catch (Exception e) {
			// expected
		}
		try {
			// Rejects an empty minutes field.
			assertEquals(VF.createLiteral("2009-01-10T12:11:10", XMLSchema.DATETIME), aCast.evaluate(VF.createLiteral("2009-01-10T12::10")));
			fail("should not be able to cast an unparseable date as a date");
		}
		catch (Exception e) {
			// expected
		}
	}

	@Test
	public void testDoubleCast() {
		DoubleCast aCast = new DoubleCast();
		assertFPCast(aCast, XMLSchema.DOUBLE);
	}

	@Test
	public void testFloatCast() {
		FloatCast aCast = new FloatCast();
		assertFPCast(aCast, XMLSchema.FLOAT);
	}

	@Test
	public void testDecimalCast() {
		DecimalCast aCast = new DecimalCast();
		// Decimal shares the floating-point expectations, so integer input must gain a fraction
		// digit, with 12 becoming "12.0".
		assertFPCast(aCast, XMLSchema.DECIMAL);
	}

	/**
	 * Checks one cast against theDatatype. Booleans map to "1.0" and "0.0", and twelve given as
	 * int, float, double, long or decimal always maps to the label "12.0". Plain text, a dateTime
	 * literal and a URI must each throw.
	 */
	private void assertFPCast(Function theFunction, final URI theDatatype) {
		assertEquals(theDatatype.stringValue(), theFunction.getName());
		assertInvalidArgs(theFunction, 1);
		try {
			assertEquals(VF.createLiteral("1.0", theDatatype), theFunction.evaluate(Values.TRUE));
			assertEquals(VF.createLiteral("0.0", theDatatype), theFunction.evaluate(Values.FALSE));
			// The same numeric value in five source datatypes must yield one label, so any
			// datatype-specific formatting shows up here.
			assertEquals(VF.createLiteral("12.0", theDatatype), theFunction.evaluate(VF.createLiteral(12)));
			assertEquals(VF.createLiteral("12.0", theDatatype), theFunction.evaluate(VF.createLiteral(12.0f)));
			assertEquals(VF.createLiteral("12.0", theDatatype), theFunction.evaluate(VF.createLiteral(12.0d)));
			assertEquals(VF.createLiteral("12.0", theDatatype), theFunction.evaluate(VF.createLiteral(12L)));
			assertEquals(VF.createLiteral("12.0", theDatatype), theFunction.evaluate(VF.createLiteral("12.0", XMLSchema.DECIMAL)));
		}
		catch (final Exception e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(VF.createLiteral("literal value", theDatatype), theFunction.evaluate(VF.createLiteral("literal value")));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
		try {
			// A typed dateTime literal is still not accepted by a numeric cast.
			assertEquals(VF.createLiteral("2009-01-01", theDatatype), theFunction.evaluate(VF.createLiteral("2009-01-01", XMLSchema.DATETIME)));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
		try {
			assertEquals(VF.createLiteral("urn:test", theDatatype), theFunction.evaluate(VF.createURI("urn:test")));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
	}

	@Test
	public void testIntegerCast() {
		IntegerCast aCast = new IntegerCast();
		assertEquals(aCast.getName(), XMLSchema.INTEGER.stringValue());
		assertInvalidArgs(aCast, 1);
		try {
			// Integer casts give labels without a fraction: true becomes "1", and 12.0f and 12.0d
			// become "12".
			assertEquals(VF.createLiteral("1", XMLSchema.INTEGER), aCast.evaluate(Values.TRUE));
			assertEquals(VF.createLiteral("0", XMLSchema.INTEGER), aCast.evaluate(Values.FALSE));
			assertEquals(VF.createLiteral("12", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral(12)));
			assertEquals(VF.createLiteral("12", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral(12.0f)));
			assertEquals(VF.createLiteral("12", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral(12.0d)));
			assertEquals(VF.createLiteral("12", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral(12L)));
			assertEquals(VF.createLiteral("12", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral("12", XMLSchema.DECIMAL)));
		}
		catch (final Exception e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(VF.createLiteral("literal value", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral("literal value")));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
		try {
			assertEquals(VF.createLiteral("2009-01-01", XMLSchema.INTEGER), aCast.evaluate(VF.createLiteral("2009-01-01", XMLSchema.DATETIME)));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
		try {
			assertEquals(VF.createLiteral("urn:test", XMLSchema.INTEGER), aCast.evaluate(VF.createURI("urn:test")));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
	}

	@Test
	public void testStringCast() {
		StringCast aCast = new StringCast();
		assertEquals(aCast.getName(), XMLSchema.STRING.stringValue());
		assertInvalidArgs(aCast, 1);
		try {
			// The string cast must accept even a URI, returning "urn:test". Numbers keep their
			// label, so 1.0f reads "1.0" and the decimal "1" stays "1".
			assertEquals(VF.createLiteral("true", XMLSchema.STRING), aCast.evaluate(Values.TRUE));
			assertEquals(VF.createLiteral("literal value", XMLSchema.STRING), aCast.evaluate(VF.createLiteral("literal value")));
			assertEquals(VF.createLiteral("1.0", XMLSchema.STRING), aCast.evaluate(VF.createLiteral(1.0f)));
			assertEquals(VF.createLiteral("1.0", XMLSchema.STRING), aCast.evaluate(VF.createLiteral(1.0d)));
			assertEquals(VF.createLiteral("1", XMLSchema.STRING), aCast.evaluate(VF.createLiteral(1L)));
			assertEquals(VF.createLiteral("1", XMLSchema.STRING), aCast.evaluate(VF.createLiteral("1", XMLSchema.DECIMAL)));
			assertEquals(VF.createLiteral("2009-01-01", XMLSchema.STRING), aCast.evaluate(VF.createLiteral("2009-01-01", XMLSchema.DATETIME)));
			assertEquals(VF.createLiteral("urn:test", XMLSchema.STRING), aCast.evaluate(VF.createURI("urn:test")));
		}
		catch (final Exception e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void testBooleanCast() {
		BooleanCast aCast = new BooleanCast();
		assertEquals(aCast.getName(), XMLSchema.BOOLEAN.stringValue());
		assertInvalidArgs(aCast, 1);
		try {
			// Booleans return as they are, strings are parsed, and numbers give true only for one.
			// So 1.0f, 1.0d, 1L and decimal "1" are true, and their counterparts with 2 are false.
			assertEquals(Values.TRUE, aCast.evaluate(Values.TRUE));
			assertEquals(Values.FALSE, aCast.evaluate(Values.FALSE));
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral("true")));
			assertEquals(Values.FALSE, aCast.evaluate(VF.createLiteral("false")));
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral(1.0f)));
			assertEquals(Values.FALSE, aCast.evaluate(VF.createLiteral(2.0f)));
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral(1.0d)));
			assertEquals(Values.FALSE, aCast.evaluate(VF.createLiteral(2.0d)));
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral(1L)));
			assertEquals(Values.FALSE, aCast.evaluate(VF.createLiteral(2L)));
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral("1", XMLSchema.DECIMAL)));
			assertEquals(Values.FALSE, aCast.evaluate(VF.createLiteral("2", XMLSchema.DECIMAL)));
		}
		catch (final Exception e) {
			fail(e.getMessage());
		}
		try {
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral("not a boolean value")));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
		try {
			// An xsd:date literal is typed but neither boolean nor numeric, so the cast must
			// throw.
			assertEquals(Values.TRUE, aCast.evaluate(VF.createLiteral("2009", XMLSchema.DATE)));
			fail("Failure expected for unparseable value");
		}
		catch (final Exception e) {
			// expected
		}
	}
}
