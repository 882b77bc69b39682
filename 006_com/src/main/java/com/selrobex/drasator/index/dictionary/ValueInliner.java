/*
 * Packs small typed literals (decimal, integer, float, double, date and dateTime) into a 64-bit
 * identifier and unpacks them again without a dictionary lookup. inline finds the literal's
 * datatype in TYPE_URI_MAP, writes the 3-bit type code and the inline flag, and then hands that
 * long to the type's LiteralInliner, which fills the low 59 bits or rejects the value. extract
 * reads the flag and type code back, finds the inliner in INLINER_ID_MAP and rebuilds a literal.
 * Both maps are filled once, in the static block, from the same enum, so their type codes always
 * agree.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.primitives.Bits;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Inline small literal values into the computed identifier itself.</p>
 *
 * <p>Items can be inlined in the long by setting the inline bit (bit 62) and encoding the type (59-61) and value
 * (0-58) as follows:</p>
 *
 * <pre>
 * | Inlined (62) | Type (59 - 61) |          Value (0 - 58)       |
 * </pre>
 */
public class ValueInliner {

    /**
     * Returned by every inlining path, in place of an identifier, whenever a value cannot be
     * packed.
     */
    static final long NOT_INLINABLE = -1;

    static final int LONG_LENGTH = 64;

    /**
     * 59 bits (0 to 58) carry the value; bits 59 to 61 carry the type code and bit 62 the flag.
     */
    static final int INLINED_LENGTH = LONG_LENGTH - 5;

    static final int INLINE_FLAG_BIT = 62;

    /**
     * Three bits allow type codes 0 to 7, of which the enum uses 0 to 5.
     */
    static final int TYPE_LENGTH = 3;

    /**
     * Keyed by datatype URI, used when inlining; many URIs may share one type.
     */
    static final Map<URI, INLINED_TYPES> TYPE_URI_MAP = Maps.newHashMap();

    /**
     * Keyed by the 3-bit type code, used when extracting; each code has exactly one inliner.
     */
    static final Map<Long, LiteralInliner> INLINER_ID_MAP = Maps.newHashMap();

    static {
        // Each enum constant registers both its code and its own datatype, so the two lookups stay
        // in step.
        for (INLINED_TYPES aType : INLINED_TYPES.values()) {
            INLINER_ID_MAP.put(aType.datatypeAsLong(), aType.getInliner());
            TYPE_URI_MAP.put(aType.datatypeAsURI(), aType);
        }

        // All the XML Schema integer subtypes inline as INTEGER, so on extraction they come back
        // typed xsd:integer; an xsd:int "5" returns as xsd:integer "5".
        TYPE_URI_MAP.put(XMLSchema.INTEGER, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.LONG, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.INT, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.SHORT, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.BYTE, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.NON_POSITIVE_INTEGER, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.NEGATIVE_INTEGER, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.NON_NEGATIVE_INTEGER, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.POSITIVE_INTEGER, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.UNSIGNED_LONG, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.UNSIGNED_INT, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.UNSIGNED_SHORT, INLINED_TYPES.INTEGER);
        TYPE_URI_MAP.put(XMLSchema.UNSIGNED_BYTE, INLINED_TYPES.INTEGER);
    }

    /**
     * The numeric code of each constant is written into bits 59 to 61, so changing a code makes
     * identifiers that were stored earlier decode to a different type.
     */
    enum INLINED_TYPES {

        DECIMAL(0, new DecimalInliner(), XMLSchema.DECIMAL),
        INTEGER(1, new IntegerInliner(), XMLSchema.INTEGER),
        FLOAT(2, new FloatInliner(), XMLSchema.FLOAT),
        DOUBLE(3, new DoubleInliner(), XMLSchema.DOUBLE),
        DATE(4, new DateInliner(), XMLSchema.DATE),
        DATETIME(5, new DateTimeInliner(), XMLSchema.DATETIME);

        private final long mLong;

        private LiteralInliner mInliner;

        private final URI mURI;

        INLINED_TYPES(final long theID, final LiteralInliner theInliner, final URI theURI) {
            mLong = theID;
            mInliner = theInliner;
            mURI = theURI;
        }

        long datatypeAsLong() {
            return mLong;
        }

        LiteralInliner getInliner() {
            return mInliner;
        }

        URI datatypeAsURI() {
            return mURI;
        }


        /**
         * Follows the same steps as the static inline method, but for a type that is already known
         * and with no exception handling.
         */
        long inline(final Literal theLiteral) {
            long aInlined = 0;
            aInlined = Bits.setBits(aInlined, datatypeAsLong(), INLINED_LENGTH, INLINE_FLAG_BIT);
            aInlined = Bits.setBits(aInlined, INLINE_FLAG_BIT, INLINE_FLAG_BIT + 1);

            return mInliner.inlineLiteral(aInlined, theLiteral);
        }
    };

    /**
     * Inline the value into an identifier, or return NOT_INLINABLE if it cannot be inlined.
     */
    public static long inline(final Value theValue) {
        // Any exception from the type-specific code, for example from reading a calendar out of a
        // malformed lexical form, turns into NOT_INLINABLE.
        try {
            if (theValue == null || !(theValue instanceof Literal)) {
                return NOT_INLINABLE;
            }
            INLINED_TYPES aInliner = getInlinedType((Literal) theValue);
            if(aInliner == null) {
                return NOT_INLINABLE;
            }
            // The type code goes in first and the flag second; the inliner then adds only the
            // value bits below 59.
            long aInlined = Bits.setBits(0, aInliner.datatypeAsLong(), INLINED_LENGTH, INLINE_FLAG_BIT);
            aInlined = Bits.setBits(aInlined, INLINE_FLAG_BIT, INLINE_FLAG_BIT + 1);
            return aInliner.getInliner().inlineLiteral(aInlined, (Literal) theValue);

        } catch (Exception e) {
            return NOT_INLINABLE;
        }
    }

    /**
     * Returns null when bit 62 is clear, or when the type code has no registered inliner (codes 6
     * and 7).
     */
    public static Literal extract(final long theLong) {
        LiteralInliner aInliner = getInliner(theLong);
        if(aInliner != null) {
            return aInliner.extract(theLong);
        }
        return null;
    }

    public static boolean isInlined(final long theLong) {
        return Bits.isSet(theLong, INLINE_FLAG_BIT);
    }

    /**
     * Keeps bits 0 to 58, dropping the flag and type code; for an inlined integer this leaves the
     * raw 59-bit pattern, not the sign-extended number.
     */
    public static long maskReservedBits(final long theLong) {
        return theLong & Bits.bitMask(0, INLINED_LENGTH);
    }

    static LiteralInliner getInliner(final long theLong) {
        if (Bits.isSet(theLong, INLINE_FLAG_BIT)) {
            // Reads the three bits from 59 up to the flag bit; that number is the key into
            // INLINER_ID_MAP.
            long aTypeBits = Bits.extractBits(theLong, INLINED_LENGTH, INLINE_FLAG_BIT);
            return INLINER_ID_MAP.get(aTypeBits);
        }
        return null;
    }

    /**
     * A literal with no datatype, or one that is not registered, gives null, and the caller then
     * reports NOT_INLINABLE.
     */
    static INLINED_TYPES getInlinedType(final Literal theLiteral) {
        URI aTypeURI = theLiteral.getDatatype();

        return TYPE_URI_MAP.get(aTypeURI);
    }

    abstract static class AbstractInliner implements LiteralInliner {
        protected static final DrasatorValueFactory mFactory = DrasatorValueFactory.instance();
    }

    /**
     * Inlining is inherited from DateTimeInliner, so a date is packed with the same layout; the
     * time fields are simply ignored when it is read back.
     */
    static class DateInliner extends DateTimeInliner {

        @Override
        public Literal extract(final long theLong) {
            int years = (int) Bits.extractBits(theLong, YEAR, YEAR + YEAR_LEN);
            int months = (int) Bits.extractBits(theLong, MONTH, MONTH+ MONTH_LEN);
            int days = (int) Bits.extractBits(theLong, DAY, DAY + DAY_LEN);
            int tz = (int) Bits.extractBits(theLong, TZ, TZ + TZ_LEN);
            tz = adjustTZafterExtraction(tz);
            XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendarDate(years, months, days, tz);
            return mFactory.createLiteral(aCal, XMLSchema.DATE);
        }

    }

    /**
     * Layout of the 59 value bits, from the low end: 16 bits for seconds times 1000 plus
     * milliseconds, 6 for minutes, 5 for hour, 5 for day, 4 for month, 13 for year, and 7 for the
     * time zone in quarters of an hour.
     */
    static class DateTimeInliner extends AbstractInliner {

        protected final DatatypeFactory mJAXPFactory = DrasatorValueFactory.instance().getDatatypeFactory();

        static final int DATE_LEN = 22;
        static final int TIME_LEN = 27;
        static final int MILLI = 0;
        static final int MILLI_LEN = 16;
        static final int MINUTES = 16;
        static final int MINUTES_LEN = 6;
        static final int HOUR = 22;
        static final int HOUR_LEN = 5;
        static final int DAY = 27;
        static final int DAY_LEN = 5;
        static final int MONTH = 32;
        static final int MONTH_LEN = 4;
        static final int YEAR = 36;
        static final int YEAR_LEN = 13;
        /**
         * 13 bits could hold years up to 8191, but inlining accepts only 0 to 7999.
         */
        static final int MAX_YEARS = 8000;
        static final int TZ = 49;
        static final int TZ_LEN = 7;
        static final int TZ_Z = 127;
        /**
         * The two largest 7-bit codes are kept as markers for a "Z" zone and for no zone at all,
         * so real offsets must avoid those bit patterns.
         */
        static final int TZ_NONE = 126;
        static final int TZ_OFFSET_PRECISION = 15; // minutes

        protected long time(long theLong, int theHour, int theMins, int theMicrosec) {
            theLong = Bits.setBits(theLong, theHour, HOUR, HOUR + HOUR_LEN);
            theLong = Bits.setBits(theLong, theMins, MINUTES, MINUTES + MINUTES_LEN);
            // At most 59 seconds and 999 milliseconds give 59999, which fits in the 16-bit field
            // (at most 65535).
            theLong = Bits.setBits(theLong, theMicrosec, MILLI, MILLI + MILLI_LEN);
            return theLong;
        }

        protected long date(long theLong, int theYear, int theMonth, int theDay) {
            theLong = Bits.setBits(theLong, theYear, YEAR, YEAR + YEAR_LEN);
            theLong = Bits.setBits(theLong, theMonth, MONTH, MONTH + MONTH_LEN);
            theLong = Bits.setBits(theLong, theDay, DAY, DAY + DAY_LEN);
            return theLong;
        }

        protected long tz(long theLong, int theTZinQuarters) {
            theLong = Bits.setBits(theLong, theTZinQuarters, TZ, TZ + TZ_LEN);
            return theLong;
        }

        @Override
        public long inlineLiteral(final long theInlined, final Literal theLiteral) {
            long rInlined = theInlined;
            String aLex = theLiteral.stringValue().trim();
            XMLGregorianCalendar aXMLCal = theLiteral.calendarValue();


            // - year, day, time must be in valid ranges
            if(aXMLCal.getFractionalSecond() != null) {
                // Rejects fractions finer than a millisecond: 0.1234 seconds moves to 123.4, which
                // is not equal to the millisecond field 123, so the literal is not inlined.
                BigDecimal fs = aXMLCal.getFractionalSecond();
                BigDecimal oftt = fs.movePointRight(3);
                // sanity check that XMLGregorianCalendar obj is accurate
                // milli
                if(oftt.compareTo(BigDecimal.valueOf(aXMLCal.getMillisecond())) != 0) {
                    return NOT_INLINABLE;
                }
            }
            int y = aXMLCal.getYear();
            // Negative years and years of 8000 or more cannot be represented in the 13-bit field.
            if(y < 0 || y >= MAX_YEARS) {
                return NOT_INLINABLE;
            }
            rInlined = date(rInlined, aXMLCal.getYear(), aXMLCal.getMonth(), aXMLCal.getDay());
            // For example 12:30:45.250 stores hour 12, minutes 30 and 45*1000+250 = 45250.
            rInlined = time(rInlined, aXMLCal.getHour(), aXMLCal.getMinute(), aXMLCal.getSecond()*1000+aXMLCal.getMillisecond());

            // A literal written with a Z is stored as the Z marker, so it reads back as offset 0
            // and not as a "+00:00" offset.
            if(aLex.indexOf('Z') > 0) {
                return tz(rInlined, TZ_Z);
            }
            int tz = aXMLCal.getTimezone();

            if(tz == DatatypeConstants.FIELD_UNDEFINED) {
                return tz(rInlined, TZ_NONE);
            }
            // Only offsets that are whole multiples of 15 minutes fit; an offset of +05:45 is
            // accepted (23 quarters), but one of +05:50 is rejected.
            if(tz % TZ_OFFSET_PRECISION != 0) {
                return NOT_INLINABLE;
            }
            tz = tz / TZ_OFFSET_PRECISION;
            // Offsets of -15 and -30 minutes (-1 and -2 quarters) have low 7 bits 127 and 126, the
            // same as the two markers, so they are rejected to keep decoding unambiguous.
            if((tz & 0x7f) == TZ_Z || (tz & 0x7f) == TZ_NONE) {
                return NOT_INLINABLE;
            }
            return tz(rInlined, tz);
        }

        @Override
        public Literal extract(final long theLong) {

            // Each field is read from the same bit ranges that date and time wrote.
            int years = (int) Bits.extractBits(theLong, YEAR, YEAR + YEAR_LEN);
            int months = (int) Bits.extractBits(theLong, MONTH, MONTH+ MONTH_LEN);
            int days = (int) Bits.extractBits(theLong, DAY, DAY + DAY_LEN);
            int hours = (int) Bits.extractBits(theLong, HOUR, HOUR + HOUR_LEN);
            int minutes = (int) Bits.extractBits(theLong, MINUTES, MINUTES + MINUTES_LEN);
            int milliSeconds = (int) Bits.extractBits(theLong, MILLI, MILLI + MILLI_LEN);
            int tz = (int) Bits.extractBits(theLong, TZ, TZ + TZ_LEN);

            // Splits the combined field again: 45250 gives 45 seconds and 250 milliseconds.
            int sec = milliSeconds / 1000;
            int fractionSec = milliSeconds % 1000;
            tz = adjustTZafterExtraction(tz);
            // A zero millisecond part is passed as undefined, so the calendar carries no
            // fractional seconds.
            int fs = fractionSec == 0 ? DatatypeConstants.FIELD_UNDEFINED : fractionSec;
            XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendar(years, months, days, hours, minutes, sec, fs, tz);
            return mFactory.createLiteral(aCal, XMLSchema.DATETIME);
        }

        /**
         * Turns the stored 7-bit code back into minutes, into an undefined zone, or into 0 for the
         * Z marker.
         */
        protected int adjustTZafterExtraction(int theTZ) {
            if(theTZ == TZ_NONE) {
                theTZ = DatatypeConstants.FIELD_UNDEFINED;
            } else
            if(theTZ == TZ_Z) {
                theTZ = 0;
            } else
            // set leading ones for negative offsets
            if(Bits.isSet(theTZ, TZ_LEN-1)) {
                // For example -300 minutes was stored as -20 quarters, low 7 bits 108; bit 6 is
                // set, so the OR gives back -20, and multiplying by 15 gives -300.
                theTZ = theTZ | 0xffffff80;
                theTZ = theTZ * TZ_OFFSET_PRECISION;
            } else {
                theTZ = theTZ * TZ_OFFSET_PRECISION;
            }

            return theTZ;
        }
    }

    /**
     * Stores the integer as a 59-bit two's complement value in bits 0 to 58.
     */
    static class IntegerInliner extends AbstractInliner {

        /**
         * This is 2^58. Literals outside the range [-2^58, 2^58) are rejected.
         */
        final long MAX_INTEGER = 288230376151711744L;

        @Override
        public long inlineLiteral(final long theInlined, final Literal theLiteral) {

            try {
                // The label is parsed as a Java long, so values outside that range throw
                // NumberFormatException and end up as NOT_INLINABLE.
                long aLong = DatatypeConverter.parseLong(theLiteral.getLabel());

                if (aLong >= MAX_INTEGER || aLong < -MAX_INTEGER) {
                    return NOT_INLINABLE;
                }

                return inlineLong(theInlined, aLong);
            }
            catch (NumberFormatException e) {
                // ignore
            }

            return NOT_INLINABLE;
        }

        protected long inlineLong(final long theInlined, final long theInt) {
            long rInlined = theInlined;
            // Writes into bits 0 to 58 only; for a negative number the upper bits are restored
            // from bit 58 by extractLong.
            rInlined = Bits.setBits(rInlined, theInt, 0, INLINED_LENGTH);

            return rInlined;
        }

        protected long extractLong(final long theValue) {
            long aExtracted = Bits.extractBits(theValue, 0, INLINED_LENGTH);

            // if sign bit is set, then the number represented is a negative number that was able to fit into less than 59
            // bits.  put its 2's complement representation.
            if (Bits.isSet(aExtracted, (INLINED_LENGTH -1))) {
                // The mask sets bits 59 to 63; for example -1 is stored as 59 one bits and comes
                // back as -1 once they are set.
                aExtracted = aExtracted | 0xF800000000000000L;
            }

            return aExtracted;
        }

        @Override
        public Literal extract(final long theValue) {
            // Every inlined integer comes back as xsd:integer, whatever the subtype it was read
            // from.
            return mFactory.createLiteral(extractLong(theValue), XMLSchema.INTEGER);
        }
    }

    /**
     * Reuses the integer value layout to store the 32 raw bits of the float.
     */
    static class FloatInliner extends IntegerInliner {

        @Override
        public long inlineLiteral(final long theInlined, final Literal theLiteral) {
            float aFloatValue = theLiteral.floatValue();

            if (!(Float.isNaN(aFloatValue) || Float.isInfinite(aFloatValue))) {
                // A negative float gives a negative int bit pattern; extractLong sign-extends it,
                // and the cast to int in extract recovers the exact 32 bits.
                return super.inlineLong(theInlined, Float.floatToIntBits(aFloatValue));
            }

            return NOT_INLINABLE;
        }

        @Override
        public Literal extract(final long theValue) {
            // Narrowing to int keeps just the low 32 bits, which are the original float bits.
            int aExtracted = (int) extractLong(theValue);
            return mFactory.createLiteral(Float.intBitsToFloat(aExtracted));
        }

    }

    /**
     * Stores a BigDecimal as an unscaled integer plus a biased scale.
     */
    static class DecimalInliner extends AbstractInliner {

        final static int DECIMAL_SCALE = 10;
        final static int DECIMAL_MANTISSA = 48;
        /**
         * The unscaled value lies in [-2^48, 2^48) and is stored in bits 0-48, with bit 48 as the sign.
         * The scale is biased by 512 into bits 49-58, so scales from -512 to 511 fit. For example,
         * 12.34 has unscaled value 1234 and scale 2, stored as scale field 514.
         */
        final static long MAX_UNSCALED = 1L << DECIMAL_MANTISSA;
        final static BigInteger MAX_I = BigInteger.valueOf(MAX_UNSCALED);
        final static BigInteger MIN_I = BigInteger.valueOf(-MAX_UNSCALED);
        final static int MAX_SCALE = 1 << DECIMAL_SCALE;
        final static int MAX_S = MAX_SCALE/2-1;
        final static int MIN_S = - MAX_SCALE/2;
        /**
         * Scale field is bits 49 to 58 and value field bits 0 to 48, so the two together fill the
         * 59 value bits.
         */
        private static int SCALE_LO = DECIMAL_MANTISSA + 1;
        private static int SCALE_HI = SCALE_LO + DECIMAL_SCALE;
        private static int VALUE_LO = 0;
        private static int VALUE_HI = VALUE_LO + SCALE_LO;

        @Override
        public long inlineLiteral(final long theInlined, final Literal theLiteral) {

            // The literal is read through decimalValue, both for this type and for DoubleInliner,
            // which inherits this method.
            final BigDecimal aBigDec = theLiteral.decimalValue();
            final BigInteger aValue = aBigDec.unscaledValue();
            final int aScale = aBigDec.scale();
            final double aDoubleVal = aBigDec.doubleValue();
            if(aValue.compareTo(MAX_I) >= 0 || aValue.compareTo(MIN_I) < 0 ||
                                    aScale > MAX_S || aScale < MIN_S ||
                                    Double.isNaN(aDoubleVal)) {
                return NOT_INLINABLE;
            }

            long rInlined = theInlined;
            // Adding 512 turns the scale -512 to 511 into 0 to 1023, which fits the 10 bits
            // without a sign.
            rInlined = Bits.setBits(rInlined, aScale - MIN_S, SCALE_LO, SCALE_HI);
            rInlined = Bits.setBits(rInlined, aValue.longValue(), VALUE_LO, VALUE_HI);

            return rInlined;
        }

        @Override
        public Literal extract(final long theValue) {
            return mFactory.createLiteral(extractDecimal(theValue));
        }

        protected BigDecimal extractDecimal(final long theValue) {
            // Subtracting the bias again gives the original scale, so 514 comes back as 2.
            int aScale = (int) Bits.extractBits(theValue, SCALE_LO, SCALE_HI) + MIN_S;
            long aValue = Bits.extractBits(theValue, VALUE_LO, VALUE_HI);

            // we're losing bits when storing the longs.  need to recover if the val was negative before storing
            if(Bits.isSet(theValue, VALUE_HI-1)) {
                // For example unscaled -5 has bit 48 set, and the OR restores bits 49 to 63,
                // giving -5 again.
                aValue = aValue | (-1L << VALUE_HI);
            }
            return BigDecimal.valueOf(aValue, aScale);
        }
    }

    /**
     * Inlining is inherited from DecimalInliner, so a double is held as a decimal, and only
     * extraction differs.
     */
    static class DoubleInliner extends DecimalInliner {

        @Override
        public Literal extract(final long theValue) {
            // The decimal is converted with doubleValue, so the returned literal is a double built
            // from the stored unscaled value and scale.
            BigDecimal aExtracted = super.extractDecimal(theValue);

            return mFactory.createLiteral(aExtracted.doubleValue());
        }
    }

    /**
     * inlineLiteral receives a long that already holds the flag and type code, and returns it with
     * the value bits added or NOT_INLINABLE; extract must read the same bit layout.
     */
    interface LiteralInliner {

        long inlineLiteral(long theInlined, Literal theLiteral);

        Literal extract(long theValue);
    }
}
