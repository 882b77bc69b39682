package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.primitives.Bits;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.CalendarLiteralImpl;
import org.openrdf.model.impl.DecimalLiteralImpl;
import org.openrdf.model.impl.IntegerLiteralImpl;
import org.openrdf.model.impl.NumericLiteralImpl;
import org.openrdf.model.vocabulary.XMLSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checks that ValueInliner packs a literal into a single long and that extract gives back an equal
 * literal; inline returns -1 for anything it cannot pack.
 */
public class ValueInlinerTests {

    @Test
    public void testRoundtrip() throws Exception {
        // Only the calendar literals below need this factory.
        DatatypeFactory aFactory = DatatypeFactory.newInstance();
        ValueFactory aValueFactory = DrasatorValueFactory.instance();
        roundtripLiteralEquals(aValueFactory.createLiteral("-100", XMLSchema.INTEGER));
        roundtripLiteralEquals(aValueFactory.createLiteral("-100000.01", XMLSchema.DOUBLE));
        roundtripLiteralEquals(aValueFactory.createLiteral("-100000.01", XMLSchema.FLOAT));
        roundtripLiteralEquals(aValueFactory.createLiteral("0.10001", XMLSchema.DECIMAL));
        roundtripLiteralEquals(aValueFactory.createLiteral("500.0", XMLSchema.DECIMAL));
        roundtripLiteralEquals(aValueFactory.createLiteral("50.0", XMLSchema.FLOAT));
        roundtripLiteralEquals(aValueFactory.createLiteral("50.0", XMLSchema.DOUBLE));
        roundtripLiteralEquals(aValueFactory.createLiteral("50.0", XMLSchema.DECIMAL));

        // 500 with a scale of -2 only has to compare equal to the input after the roundtrip
        DecimalLiteralImpl aBigLit = new DecimalLiteralImpl(new BigDecimal(500).setScale(-2));
        roundtripLiteralCompareTo(aBigLit);

        // numeric literals backed by the different primitive types
        roundtripLiteralCompareTo(new NumericLiteralImpl(1L));
        // roundtripLiteralCompareTo checks only the decimal value, so the extracted literal may
        // carry a different datatype than the primitive it came from.
        roundtripLiteralCompareTo(new NumericLiteralImpl(1));
        roundtripLiteralCompareTo(new NumericLiteralImpl((short) 1));
        roundtripLiteralCompareTo(new NumericLiteralImpl((byte) 1));

        // a derived integer type created through the value factory
        roundtripLiteralCompareTo(aValueFactory.createLiteral("1", XMLSchema.POSITIVE_INTEGER));

        // unscaled value 11 with a scale of 3
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal(new BigInteger("11"), 3)));

        // small unscaled values must round trip
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal("25.5")));
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal("25.5")));
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal("-38.5354")));

        // values that don't fit into the inlined representation
        assertNotInlinable(new DecimalLiteralImpl(new BigDecimal(Long.MAX_VALUE)));
        assertNotInlinable(new DecimalLiteralImpl(new BigDecimal(Long.MIN_VALUE)));
        // The double constructor keeps the exact binary expansion of 0.1, which has far more
        // digits than 0.1 written in decimal, so the value cannot be inlined.
        assertNotInlinable(new DecimalLiteralImpl(new BigDecimal(0.1)));

        // a calendar with this timezone offset cannot be inlined
        assertNotInlinable(new CalendarLiteralImpl(aFactory.newXMLGregorianCalendar("2002-09-24+04:32")));

        // lexical forms that are too long to be inlinable exactly
        assertNotInlinable(aValueFactory.createLiteral("503243506456567575605676868679", XMLSchema.INTEGER));

        // untyped literals are not inlined
        assertNotInlinable(aValueFactory.createLiteral("-0.1f"));

        // too many digits
        roundtripLiteralEquals(aValueFactory.createLiteral("3.1415926535897", XMLSchema.DECIMAL));
        // These three cases set the digit boundary: 14 significant digits round trip, while 16
        // digits and 15 digits with a sign are rejected.
        assertNotInlinable(aValueFactory.createLiteral("3.141592653589793", XMLSchema.DECIMAL));
        assertNotInlinable(aValueFactory.createLiteral("-3.14159265358979", XMLSchema.DECIMAL));

        // a positive scale that can just fit into the scale mask
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal(new BigInteger("1"), 256)));
        // a bigger positive scale
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal(new BigInteger("1"), 511)));

        // a big negative exponent
        roundtripLiteralEquals(new DecimalLiteralImpl(new BigDecimal(new BigInteger("1"), -512)));

        // Together with the cases above, this pins the accepted scale range to -512 through 511,
        // which is 1024 values.
        assertNotInlinable(new DecimalLiteralImpl(new BigDecimal(new BigInteger("1"), 512)));
        assertNotInlinable(new DecimalLiteralImpl(new BigDecimal(new BigInteger("1"), -513)));

        // The +04:30 offset round trips even though the +04:32 offset above is rejected.
        // Fractional seconds must also survive.
        roundtripLiteralEquals(aValueFactory.createLiteral(aFactory.newXMLGregorianCalendar("2002-09-24")));
        roundtripLiteralEquals(aValueFactory.createLiteral(aFactory.newXMLGregorianCalendar("2002-09-24+04:30")));
        roundtripLiteralEquals(aValueFactory.createLiteral(aFactory.newXMLGregorianCalendar("2002-05-30T09:30:10")));
        roundtripLiteralEquals(aValueFactory.createLiteral(aFactory.newXMLGregorianCalendar("2002-05-30T09:30:10.500")));
        roundtripLiteralEquals(aValueFactory.createLiteral(aFactory.newXMLGregorianCalendar("2002-05-30T09:30:10.5-06:00")));
    }

    /**
     * 0x4000_0000_0000_0001 has only bits 62 and 0 set, so clearing the reserved bits leaves 1.
     */
    @Test
    public void testMaskReservedBits() {
        // with the reserved bit cleared only the lowest bit remains
        assertEquals(1L, ValueInliner.maskReservedBits(0x4000_0000_0000_0001L));

        // 0xFC00… has bits 58 to 63 set and only bit 58 survives, so bits 59 to 63 are the ones
        // masked out.
        assertEquals(0x0400_0000_0000_0001L, ValueInliner.maskReservedBits(0xFC00_0000_0000_0001L));
    }

    /**
     * -1 is the failure value that inline returns for a value it cannot pack.
     */
    private void assertNotInlinable(final Value theValue) {
        assertEquals(-1L, ValueInliner.inline(theValue));
    }

    /**
     * Assert that the incoming literal is inlinable, but that when the inlined value is extracted, that it .equals the input literal
     * @param theLiteral the literal
     */
    private void roundtripLiteralEquals(final Literal theLiteral) {
        roundtripLiteral(theLiteral, true);
    }

    /**
     * Assert that the incoming literal is inlinable, but that when the inlined value is extracted, that it has the same decimal value of the input literal
     * @param theLiteral the literal
     */
    private void roundtripLiteralCompareTo(final Literal theLiteral) {
        roundtripLiteral(theLiteral, false);
    }

    /**
     * theEquals chooses between strict equals and a numeric-only comparison. Both checks run on
     * the extracted literal and again on a reparse of its label.
     */
    private void roundtripLiteral(final Literal theLiteral, boolean theEquals) {
        long aInlined = ValueInliner.inline(theLiteral);

        // all values except failureValue
        assertFalse(-1L == aInlined);

        // test that mask worked correctly.
        // reserved bits are set for all valid types by mask
        assertTrue(Bits.isSet(aInlined, 62));
        // but bit number 63 (most significant for two's complement) is never set
        // (bit of value equal to 'Long.MIN_VALUE' would be set)
        assertFalse(Bits.isSet(aInlined, 63));

        Literal aExtracted = ValueInliner.extract(aInlined);

        assertSameValue("inlining failed", theLiteral, aExtracted, theEquals);

        // make sure that the extracted value can be reparsed by sesame and that the value
        // is the same
        Literal aParsed = reparse(aExtracted);
        assertSameValue("reparsing failed", theLiteral, aParsed, theEquals);
    }

    private void assertSameValue(String theMsg, Literal theExpected, Literal theActual, boolean theEquals) {
        if (theEquals) {
            Assert.assertEquals(theMsg, theExpected, theActual);
        }
        else {
            // compareTo on BigDecimal ignores scale, so 5.0 and 5.00 count as the same value here.
            Assert.assertEquals(theMsg + " " + theExpected + " " + theActual, 0L, theExpected.decimalValue().compareTo(theActual.decimalValue()));
        }
    }

    /**
     * The datatype takes precedence over the language tag. With neither, a plain literal is built
     * from the label alone.
     */
    private Literal reparse(Literal theLiteral) {
        ValueFactory aValueFactory = DrasatorValueFactory.instance();

        String label = theLiteral.getLabel();
        URI datatype = theLiteral.getDatatype();
        if (datatype != null) {
            return aValueFactory.createLiteral(label, datatype);
        }
        else if (theLiteral.getLanguage() != null) {
            return aValueFactory.createLiteral(label, theLiteral.getLanguage());
        }
        else {
            return aValueFactory.createLiteral(label);
        }
    }

    @Test
    public void testGetDatatypeLiteral() throws Exception {
        DatatypeFactory aFactory = DatatypeFactory.newInstance();

        // test different types of literals to make sure that they are being recognized
        // correctly first... exact numeric
        assertEquals(ValueInliner.getInlinedType(new DecimalLiteralImpl(new BigDecimal(25.5))),
                     ValueInliner.INLINED_TYPES.DECIMAL);

        // exact numeric
        assertEquals(ValueInliner.getInlinedType(new IntegerLiteralImpl(new BigInteger("25"))),
                     ValueInliner.INLINED_TYPES.INTEGER);

        // temporal
        CalendarLiteralImpl aCalendar = new CalendarLiteralImpl(aFactory.newXMLGregorianCalendar("2002-09-24"));
        assertEquals(ValueInliner.getInlinedType(aCalendar),
                     ValueInliner.INLINED_TYPES.DATE);

        // temporal
        CalendarLiteralImpl aDate = new CalendarLiteralImpl(aFactory.newXMLGregorianCalendar("2002-09-24Z"));

        assertEquals(ValueInliner.getInlinedType(aDate),
                     ValueInliner.INLINED_TYPES.DATE);

        // date and time
        aDate = new CalendarLiteralImpl(aFactory.newXMLGregorianCalendar("2002-05-30T09:30:10.5"));
        assertEquals(ValueInliner.getInlinedType(aDate),
                     ValueInliner.INLINED_TYPES.DATETIME);
    }
}
