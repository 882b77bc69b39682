/*
 * Unit tests for the literal helpers in EvalUtil that filter evaluation relies on: language-tag
 * compatibility of string arguments, effective boolean value, datatype classification, and lexical
 * parsing into integers, floats, doubles, decimals and date-times. Every literal comes from either
 * the Values helpers or the shared DrasatorValueFactory. Failure cases use a try/fail/catch
 * pattern, and positive cases sit in a block whose catch turns any exception into a failed
 * assertion.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ValueProviderException;

import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EvalUtilTests {
	
	/**
	 * Shared factory for literals whose datatype follows from the Java argument type, such as
	 * createLiteral(1) versus createLiteral(1l) versus createLiteral(1.0).
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

    @Test
    public void testCompatibility() {
        // The first argument may carry a language tag only if the second has the same tag or none,
        // and a simple or xsd:string first argument accepts only a second argument without a tag;
        // e.g. "abc"@en with "b" is true but "abc" with "b"@en is false, matching the SPARQL
        // argument-compatibility rule.
        assertTrue(EvalUtil.isCompatible(Values.literal("abc"), Values.literal("b")));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc"), Values.literal("b", XMLSchema.STRING)));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc", XMLSchema.STRING), Values.literal("b")));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc", XMLSchema.STRING), Values.literal("b", XMLSchema.STRING)));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc", "en"), Values.literal("b")));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc", "en"), Values.literal("b", XMLSchema.STRING)));
        assertTrue(EvalUtil.isCompatible(Values.literal("abc", "en"), Values.literal("b", "en")));
        assertFalse(EvalUtil.isCompatible(Values.literal("abc", "fr"), Values.literal("b", "ja")));
        assertFalse(EvalUtil.isCompatible(Values.literal("abc"), Values.literal("b", "ja")));
        assertFalse(EvalUtil.isCompatible(Values.literal("abc"), Values.literal("b", "en")));
        assertFalse(EvalUtil.isCompatible(Values.literal("abc", XMLSchema.STRING), Values.literal("b", "en")));
    }
	
	@Test
	public void testBEV() {
		// fail throws an AssertionError, which is not an Exception, so these catches absorb only
		// the exception the call is expected to raise, and a call that returns normally still
		// fails the test; null, a blank node and an xsd:date literal have no effective boolean
		// value.
		try { EvalUtil.bev(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.bev(VF.createBNode()); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.bev(VF.createLiteral("2009", XMLSchema.DATE)); fail("Exception expected"); } catch(Exception ex) {};
		
		try {
			assertTrue(EvalUtil.bev(Values.TRUE));
			// Plain strings are true when non-empty, so "length > 0" is true and the empty literal
			// further down is false.
			assertTrue(EvalUtil.bev(VF.createLiteral("length > 0")));
			assertTrue(EvalUtil.bev(VF.createLiteral("true", XMLSchema.BOOLEAN)));
			// Boolean literals accept both lexical forms, "true" and "1"; on the false side,
			// "other" is not a valid boolean and still yields false rather than an exception.
			assertTrue(EvalUtil.bev(VF.createLiteral("1", XMLSchema.BOOLEAN)));
			// Numbers of each Java type are true when non-zero: 1, 1l and 1.0 here, while 0, 0l
			// and 0.0 below give false.
			assertTrue(EvalUtil.bev(VF.createLiteral(1)));
			assertTrue(EvalUtil.bev(VF.createLiteral(1l)));
			assertTrue(EvalUtil.bev(VF.createLiteral(1.0)));
			assertTrue(EvalUtil.bev(VF.createLiteral(42)));
			assertTrue(EvalUtil.bev(VF.createLiteral(42l)));
			assertTrue(EvalUtil.bev(VF.createLiteral(42.0)));
			assertFalse(EvalUtil.bev(Values.FALSE));
			assertFalse(EvalUtil.bev(VF.createLiteral("")));
			assertFalse(EvalUtil.bev(VF.createLiteral("false", XMLSchema.BOOLEAN)));
			assertFalse(EvalUtil.bev(VF.createLiteral("0", XMLSchema.BOOLEAN)));
			assertFalse(EvalUtil.bev(VF.createLiteral("other", XMLSchema.BOOLEAN)));
			assertFalse(EvalUtil.bev(VF.createLiteral(0)));
			assertFalse(EvalUtil.bev(VF.createLiteral(0l)));
			assertFalse(EvalUtil.bev(VF.createLiteral(0.0)));
		} catch(ValueProviderException e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
	}

	@Test
	public void testInts() {
		// Every integer type derived from xsd:decimal counts, signed and unsigned, while decimal
		// itself and the floating types do not.
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.INT));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.INTEGER));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.LONG));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.UNSIGNED_BYTE));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.UNSIGNED_INT));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.UNSIGNED_LONG));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.UNSIGNED_SHORT));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.SHORT));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.BYTE));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.NON_NEGATIVE_INTEGER));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.NON_POSITIVE_INTEGER));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.POSITIVE_INTEGER));
		assertTrue(EvalUtil.isIntegerDatatype(XMLSchema.NEGATIVE_INTEGER));
		assertFalse(EvalUtil.isIntegerDatatype(XMLSchema.FLOAT));
		assertFalse(EvalUtil.isIntegerDatatype(XMLSchema.DOUBLE));
		assertFalse(EvalUtil.isIntegerDatatype(XMLSchema.DECIMAL));
		
		// test toInteger method
		try { EvalUtil.toInteger(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.toInteger("cheese"); fail("Exception expected"); } catch(Exception ex) {};
		
		try {
			// The cast selects assertEquals(long, long), so the parsed value is compared as a
			// number.
			assertEquals(42l, (long) EvalUtil.toInteger("42"));
			assertEquals(4293874l, (long) EvalUtil.toInteger("4293874"));
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testFloats() {
		assertTrue(EvalUtil.isFloatingPointDatatype(XMLSchema.FLOAT));
		assertTrue(EvalUtil.isFloatingPointDatatype(XMLSchema.DOUBLE));
		assertFalse(EvalUtil.isFloatingPointDatatype(XMLSchema.INT));
		assertFalse(EvalUtil.isFloatingPointDatatype(XMLSchema.STRING));
		assertFalse(EvalUtil.isFloatingPointDatatype(XMLSchema.DECIMAL));
		
		// test toFloat method
		try { EvalUtil.toFloat(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.toFloat("cheese"); fail("Exception expected"); } catch(Exception ex) {};
		
		// test toDouble method
		try { EvalUtil.toDouble(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.toDouble("cheese"); fail("Exception expected"); } catch(Exception ex) {};
		
		// make sure toFloat and toDouble parse the same numbers
		try {
			// 4293874 is below 2^24 = 16777216, so it fits a float exactly and the small delta
			// holds for both parsers; a leading plus sign must also parse.
			final double aDelta = 0.00001;  // we are casting to float
			assertEquals(42.0, EvalUtil.toFloat("42"), aDelta);
			assertEquals(42.0, EvalUtil.toFloat("42.0"), aDelta);
			assertEquals(42.0, EvalUtil.toFloat("+42.0"), aDelta);
			assertEquals(-42.0, EvalUtil.toFloat("-42.0"), aDelta);
			assertEquals(4293874.0, EvalUtil.toFloat("4293874"), aDelta);
			assertEquals(4293874.0, EvalUtil.toFloat("+4293874"), aDelta);
			assertEquals(-4293874.0, EvalUtil.toFloat("-4293874"), aDelta);
			
			assertEquals(42.0, EvalUtil.toDouble("42"), aDelta);
			assertEquals(42.0, EvalUtil.toDouble("42.0"), aDelta);
			assertEquals(42.0, EvalUtil.toDouble("+42.0"), aDelta);
			assertEquals(-42.0, EvalUtil.toDouble("-42.0"), aDelta);
			assertEquals(4293874.0, EvalUtil.toDouble("4293874"), aDelta);
			assertEquals(4293874.0, EvalUtil.toDouble("+4293874"), aDelta);
			assertEquals(-4293874.0, EvalUtil.toDouble("-4293874"), aDelta);
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testLongs() {
		assertTrue(EvalUtil.isLongDatatype(XMLSchema.LONG));
		assertTrue(EvalUtil.isLongDatatype(XMLSchema.UNSIGNED_LONG));
		assertFalse(EvalUtil.isLongDatatype(XMLSchema.FLOAT));
		assertFalse(EvalUtil.isLongDatatype(XMLSchema.DOUBLE));
		assertFalse(EvalUtil.isLongDatatype(XMLSchema.DECIMAL));
	}
	
	@Test
	public void testMisc() {
		assertTrue(EvalUtil.isStringLiteral(VF.createLiteral("string value")));
		assertFalse(EvalUtil.isStringLiteral(VF.createLiteral(42)));
		
		// The (String) null cast picks the language-tag overload of createLiteral, so both
		// literals here have no datatype; an explicit xsd:string datatype makes the literal not
		// plain.
		assertTrue(EvalUtil.isPlainLiteral(VF.createLiteral("string value", (String) null)));
		assertTrue(EvalUtil.isPlainLiteral(VF.createLiteral("string value", "en")));
		assertFalse(EvalUtil.isPlainLiteral(VF.createLiteral("string value", XMLSchema.STRING)));
	}
	

	@Test
	public void testDecimal() {
		assertTrue(EvalUtil.isDecimalDatatype(XMLSchema.DECIMAL));
		// Integer types pass the decimal check too, since xsd:integer and xsd:int are derived from
		// xsd:decimal.
		assertTrue(EvalUtil.isDecimalDatatype(XMLSchema.INT));
		assertTrue(EvalUtil.isDecimalDatatype(XMLSchema.INTEGER));
		
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.STRING));
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.LONG));
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.FLOAT));
		
		// A sign and a missing integer part before the dot are accepted, e.g. "+.1", but any
		// exponent form such as "1e4" or non-numeric text is rejected.
		assertTrue(EvalUtil.isValidDecimal("1"));
		assertTrue(EvalUtil.isValidDecimal("1.1"));
		assertTrue(EvalUtil.isValidDecimal("1.0"));
		assertTrue(EvalUtil.isValidDecimal("-1"));
		assertTrue(EvalUtil.isValidDecimal("+1"));
		assertTrue(EvalUtil.isValidDecimal("+.1"));
		assertTrue(EvalUtil.isValidDecimal("-.1"));
		assertTrue(EvalUtil.isValidDecimal("+0.1"));
		assertTrue(EvalUtil.isValidDecimal("-0.1"));
		assertFalse(EvalUtil.isValidDecimal("1e4"));
		assertFalse(EvalUtil.isValidDecimal("1e-4"));
		assertFalse(EvalUtil.isValidDecimal("dfjaslkd"));
		assertFalse(EvalUtil.isValidDecimal("(434)"));
		
		// test toDecimal method
		try { EvalUtil.toDecimal(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.toDecimal("cheese"); fail("Exception expected"); } catch(Exception ex) {};
		
		try {
			// toString must give back the input unchanged, so "43" gains no fractional digits and
			// "123.45" keeps its scale.
			assertEquals("43", EvalUtil.toDecimal("43").toString());
			assertEquals("123.45", EvalUtil.toDecimal("123.45").toString());
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testDateTimes() {
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.TIME));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.DATE));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.DATETIME));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.GDAY));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.GMONTH));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.GMONTHDAY));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.GYEAR));
		assertTrue(EvalUtil.isCalendarDatatype(XMLSchema.GYEARMONTH));
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.INT));
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.STRING));
		assertFalse(EvalUtil.isCalendarDatatype(XMLSchema.SHORT));
		// A null datatype returns false instead of throwing.
		assertFalse(EvalUtil.isCalendarDatatype(null));
		
		// Truncated forms down to a bare year are valid, but a trailing dash or a trailing T
		// without a time is not.
		assertTrue(EvalUtil.isValidDateTime("2009"));
		assertTrue(EvalUtil.isValidDateTime("2009-10"));
		assertTrue(EvalUtil.isValidDateTime("2009-10-11"));
		assertTrue(EvalUtil.isValidDateTime("2009-10-11T12:00:00"));
		assertFalse(EvalUtil.isValidDateTime("2009-"));
		assertFalse(EvalUtil.isValidDateTime("2009-10-"));
		assertFalse(EvalUtil.isValidDateTime("2009-10-11-"));
		assertFalse(EvalUtil.isValidDateTime("2009-10-11T"));
		assertFalse(EvalUtil.isValidDateTime("cheese"));
		
		// test toDateTime method
		try { EvalUtil.toDateTime(null); fail("Exception expected"); } catch(Exception ex) {};
		try { EvalUtil.toDateTime("cheese"); fail("Exception expected"); } catch(Exception ex) {};
		
		try {
			// A missing month and day become 01 and a missing time becomes 00:00:00; startsWith
			// leaves anything after the seconds unchecked.
			assertTrue(EvalUtil.toDateTime("2009").startsWith("2009-01-01T00:00:00"));
			assertTrue(EvalUtil.toDateTime("2009-10").startsWith("2009-10-01T00:00:00"));
			assertTrue(EvalUtil.toDateTime("2009-10-11").startsWith("2009-10-11T00:00:00"));
			assertTrue(EvalUtil.toDateTime("2009-10-11T10:11:00").startsWith("2009-10-11T10:11:00"));
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
}
