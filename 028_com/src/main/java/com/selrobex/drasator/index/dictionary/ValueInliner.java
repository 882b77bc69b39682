/*
 * Packs some literals into a single long: booleans, integers, floats, decimals, doubles kept as
 * decimals, dates and date-times. A packed long has bit 62 set, a 3-bit type code in bits 59 to
 * 61, and the payload in bits 0 to 58. Bit 63 stays clear, so packed values are non-negative.
 * inline looks up a LiteralInliner by datatype and lets it build the long. extract reads the type
 * code back and asks the same provider for the inliner at that index, so the provider's datatype
 * and index lookups must agree with the INLINED_TYPES codes. Any failure during inlining yields
 * NOT_INLINABLE (-1).
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.primitives.Bits;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import static com.selrobex.common.primitives.Bits.bitMask;
import static com.selrobex.common.primitives.Bits.extractBits;
import static com.selrobex.common.primitives.Bits.isSet;
import static com.selrobex.common.primitives.Bits.setBits;
import static com.drasator.stark.Datatype.DATE;
import static com.drasator.stark.Datatype.DATETIME;
import static com.drasator.stark.Datatype.INTEGER;
import static com.drasator.stark.Literal.calendarValue;
import static com.drasator.stark.Literal.decimalValue;
import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Literal.floatValue;
import static com.drasator.stark.Literal.longValue;
import static com.drasator.stark.Values.DATATYPE_FACTORY;
import static com.drasator.stark.Values.literal;
import static java.math.BigDecimal.ZERO;

/**
 * ValueInliner
 * <p/>
 * Layout of an inlined value: bits 0-58 hold the value, bits 59-61 the datatype
 * and bit 62 the inlined indicator.
 * <p/>
 * If anything fails, inlining method should return -1 (an invalid index is -1)
 * For hex notation: NOT_INLINABLE = 0xFFFFFFFFFFFFFFFF
 */
public class ValueInliner {
    /** the sentinel value */
    static final long NOT_INLINABLE = -1;
    /** size of java long in bits: */
    private static final int LONG_LENGTH = Long.SIZE;
    /** «valid» length in bits */
    private static final int INLINED_LENGTH = LONG_LENGTH - 5;
    /** bit marker where inlineness is stashed: */
    private static final int INLINE_FLAG_BIT = LONG_LENGTH - 2;
    /** number of bits for the datatype */
    private static final int TYPE_LENGTH = LONG_LENGTH - 61;
    /** this is a mapping from INTERNAL_DATATYPE -> Inlining/Extracting strategy */
    private final LiteralInlinerProvider mInlinerProvider;

    /**
     * These codes are written into bits 59 to 61 of every packed value. All seven fit in the 3-bit
     * field (0 to 6). Renumbering them would make previously stored longs decode with the wrong
     * inliner.
     */
    enum INLINED_TYPES {
        DECIMAL(0),
        INTEGER(1),
        FLOAT(2),
        DOUBLE_AS_DECIMAL(3),
        DATE(4),
        DATETIME(5),
        BOOLEAN(6);

        private final int mDatatype;

        INLINED_TYPES(final int theType) {
            mDatatype = theType;
        }

        int getDatatype() {
            return mDatatype;
        }
    }

    /**
     * @param theProvider   the provider of the inliner for each datatype
     */
    ValueInliner(final LiteralInlinerProvider theProvider) {
        mInlinerProvider = theProvider;
    }

    /**
     * <p>Attempts to inline a given {@link Value}. If the object cannot be represented as an inlined value
     * then {@link #NOT_INLINABLE} is returned</p>
     *
     *
     * @param theValue      the object to be inlined
     * @return              the inlined form of the value or {@link #NOT_INLINABLE}
     */
    public long inline(final Value theValue) {
        try {
            // The instanceof test also rejects null. Only literals carry a datatype that can
            // select an inliner.
            if (theValue == null || !(theValue instanceof Literal)) {
                return NOT_INLINABLE;
            }
            final Literal aLiteral = (Literal) theValue;
            final Datatype aDatatype = aLiteral.datatype();
            if (aDatatype == Datatype.UDF) {
                return NOT_INLINABLE;
            }
            final LiteralInliner aInliner = mInlinerProvider.getInliner(aDatatype);
            if (aInliner == null) {
                return NOT_INLINABLE;
            }
            // The inliner may still return NOT_INLINABLE, for example for a boolean label other
            // than 0, 1, true or false.
            return aInliner.inlineLiteral(aLiteral);
        }
        catch (final Exception e) {
            // Parse failures inside an inliner, such as a label that is not a valid number, end
            // here rather than reaching the caller.
            return NOT_INLINABLE;
        }
    }

    /**
     * <p>Returns the {@link Literal} value of the given inlined value</p>
     *
     * <p>It is assumed that the value provided has a valid inlined representation.</p>
     *
     * @param theLong   the specially crafted long value
     * @return          the literal which when inlined would produce the same value
     */
    public Literal extract(final long theLong) {
        if (isInlined(theLong)) {
            // Reads bits 59 to 61 as the type code, then uses the int overload of the provider.
            // That index must map to the same inliner that produced the value.
            final long aDatatype = extractBits(theLong, INLINED_LENGTH, INLINE_FLAG_BIT);
            final LiteralInliner aInliner = mInlinerProvider.getInliner((int) aDatatype);
            if (aInliner != null) {
                return aInliner.extract(theLong);
            }
        }
        // Reached when the flag bit is clear, the value is -1, or no inliner exists for the code.
        return null;
    }

    /**
     * <p>Returns {@code true} if the provided value is an inlined representation of a datatype literal.</p>
     *
     *
     * @param theLong   the value to check
     * @return          {@code true} if the value represents an inlined value
     */
    public static boolean isInlined(final long theLong) {
        // NOT_INLINABLE has every bit set, bit 62 included, so it has to be excluded explicitly
        // before the flag test.
        return theLong != NOT_INLINABLE && Bits.isSet(theLong, INLINE_FLAG_BIT);
    }

    /**
     * <p>Returns a modified version of the inlined value which only contains the value bits,
     * with the datatype and inlined indicator bits cleared</p>
     *
     *
     * @param theLong   the value to strip
     * @return          the value bits of the value
     */
    static long maskReservedBits(final long theLong) {
        // Keeps bits 0 to 58. For a packed value this drops the type code and the flag, leaving
        // only the payload.
        return theLong & bitMask(0, INLINED_LENGTH);
    }

    /**
     * Gives two lookups: by Datatype when inlining and by stored type code when extracting. Either
     * may return null, which both inline and extract treat as not inlinable.
     */
    static interface LiteralInlinerProvider {
        LiteralInliner getInliner(final Datatype theDatatype);
        LiteralInliner getInliner(final int theIndex);
    }

    static interface LiteralInliner {
        long inlineLiteral(final Literal theLiteral);
        Literal extract(final long theValue);
    }

    static abstract class AbstractInliner implements LiteralInliner {
        long inlineDatatype(final long theDatatype) {
            long aInlined = 0;
            // Writes the type code into bits 59 to 61, starting from zero, so every subclass
            // begins from a clean header before adding its payload bits.
            aInlined = setBits(aInlined, theDatatype, INLINED_LENGTH, INLINE_FLAG_BIT);
            // Sets the flag bit 62 that isInlined tests.
            aInlined = setBits(aInlined, INLINE_FLAG_BIT, LONG_LENGTH - 1);
            return aInlined;
        }
    }

    static class BooleanInliner extends AbstractInliner {
        @Override
        public long inlineLiteral(final Literal theLiteral) {
            final String aLabel = theLiteral.label();
            int aIntValue = 0;
            long aInlined = inlineDatatype(INLINED_TYPES.BOOLEAN.getDatatype());
            // Accepts "1" or "true" (any case) as true and "0" or "false" as false. Any other
            // label is rejected, so the stored payload is always 0 or 1.
            if (aLabel.equals("1") || aLabel.equalsIgnoreCase("true")) {
                aIntValue = 1;
            }
            else if (!aLabel.equals("0") && !aLabel.equalsIgnoreCase("false")) {
                return NOT_INLINABLE;
            }
            aInlined = setBits(aInlined, aIntValue, 0, INLINED_LENGTH);
            return aInlined;
        }

        @Override
        public Literal extract(final long theValue) {
            // Any non-zero payload reads back as true.
            final long aExtracted = extractBits(theValue, 0, INLINED_LENGTH);
            return literal(aExtracted != 0);
        }
    }

    /**
     * Uses the inherited date-time inlining with the DATE type code. Extraction reads only the
     * year, month, day and timezone fields, so the time bits are ignored on the way back.
     */
    static class DateInliner extends DateTimeInliner {
        @Override
        public Literal extract(final long theLong) {
            final int years = (int) extractBits(theLong, DateTimeInliner.YEAR, DateTimeInliner.YEAR + DateTimeInliner.YEAR_LEN);
            final int months = (int) extractBits(theLong, DateTimeInliner.MONTH, DateTimeInliner.MONTH + DateTimeInliner.MONTH_LEN);
            final int days = (int) extractBits(theLong, DateTimeInliner.DAY, DateTimeInliner.DAY + DateTimeInliner.DAY_LEN);
            int tz = (int) extractBits(theLong, DateTimeInliner.TZ, DateTimeInliner.TZ + DateTimeInliner.TZ_LEN);
            tz = adjustTZafterExtraction(tz);

            final XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendarDate(years, months, days, tz);

            return literal(aCal, DATE);
        }

        long getDatatype() {
            return INLINED_TYPES.DATE.getDatatype();
        }
    }

    public static class DateTimeInliner extends AbstractInliner {

        final DatatypeFactory mJAXPFactory = DATATYPE_FACTORY;

        /**
         * Bit widths of the date fields (year 13, month 4, day 5) and the time fields (hour 5,
         * minutes 6, milliseconds 16).
         */
        public static final int DATE_LEN = 13 + 4 + 5;

        public static final int TIME_LEN = 5 + 6 + 16;

        /**
         * Field layout from bit 0 upward: milliseconds within the minute in bits 0 to 15, minutes
         * 16 to 21, hour 22 to 26, day 27 to 31, month 32 to 35, year 36 to 48 and timezone 49 to
         * 55. This uses 56 of the 59 payload bits.
         */
        public static final int MILLI = 0;

        public static final int MILLI_LEN = 16;

        public static final int MINUTES = MILLI + MILLI_LEN;

        public static final int MINUTES_LEN = 6;

        public static final int HOUR = MINUTES + MINUTES_LEN;

        public static final int HOUR_LEN = 5;

        public static final int DAY = HOUR + HOUR_LEN;

        public static final int DAY_LEN = 5;

        public static final int MONTH = DAY + DAY_LEN;

        public static final int MONTH_LEN = 4;

        public static final int YEAR = MONTH + MONTH_LEN;

        public static final int YEAR_LEN = 13;

        /**
         * Kept below 8192, the limit of the 13-bit year field.
         */
        public static final int MAX_YEARS = 8000;

        public static final int TZ = YEAR + YEAR_LEN;

        public static final int TZ_LEN = 7;

        /**
         * The two highest 7-bit codes, 127 and 126, are reserved for "Z" and "no timezone"; every
         * other code is an offset in quarter hours.
         */
        public static final int TZ_Z = (1 << TZ_LEN) - 1;

        public static final int TZ_NONE = TZ_Z - 1;

        public static final int TZ_OFFSET_PRECISION = 15;

        /**
         * Fractional seconds must be whole milliseconds, since only milliseconds are stored.
         */
        static final BigDecimal MAX_INLINE_FRAC_SECS_PREC = new BigDecimal(".001");

        DateTimeInliner() {
        }

        long getDatatype() {
            return INLINED_TYPES.DATETIME.getDatatype();
        }

        protected long time(long theLong, final int theHour, final int theMins, final int theMillisec) {
            theLong = setBits(theLong, theHour, HOUR, HOUR + HOUR_LEN);
            theLong = setBits(theLong, theMins, MINUTES, MINUTES + MINUTES_LEN);
            theLong = setBits(theLong, theMillisec, MILLI, MILLI + MILLI_LEN);
            return theLong;
        }

        protected long date(long theLong, final int theYear, final int theMonth, final int theDay) {
            theLong = setBits(theLong, theYear, YEAR, YEAR + YEAR_LEN);
            theLong = setBits(theLong, theMonth, MONTH, MONTH + MONTH_LEN);
            theLong = setBits(theLong, theDay, DAY, DAY + DAY_LEN);
            return theLong;
        }

        protected long tz(long theLong, final int theTZinQuarters) {
            theLong = setBits(theLong, theTZinQuarters, TZ, TZ + TZ_LEN);
            return theLong;
        }

        @Override
        public long inlineLiteral(final Literal theLiteral) {

            final String aLex = theLiteral.label().trim();
            final XMLGregorianCalendar aXMLCal = calendarValue(theLiteral);
            long aInlined = inlineDatatype(getDatatype());

            if (aXMLCal.getFractionalSecond() != null) {
                final BigDecimal fs = aXMLCal.getFractionalSecond();
                // stripTrailingZeros lets the comparison with ZERO succeed whatever the
                // remainder's scale. For example, 0.120 leaves remainder 0 and is kept, while
                // 0.1234 leaves 0.0004 and is rejected.
                if (!fs.remainder(MAX_INLINE_FRAC_SECS_PREC).stripTrailingZeros().equals(ZERO)) {
                    return NOT_INLINABLE;
                }
            }

            final int y = aXMLCal.getYear();
            // Negative years and years of 8000 or more do not fit the 13-bit year field.
            if (y < 0 || y >= MAX_YEARS) {
                return NOT_INLINABLE;
            }

            aInlined = date(aInlined, aXMLCal.getYear(), aXMLCal.getMonth(), aXMLCal.getDay());

            // Seconds and milliseconds share one field: 56.789 seconds is stored as 56789. Even a
            // leap second of 60.999 gives 60999, which fits in 16 bits.
            aInlined = time(aInlined, aXMLCal.getHour(), aXMLCal.getMinute(), 1000 * aXMLCal.getSecond() + aXMLCal.getMillisecond());

            // A literal written with "Z" gets its own code instead of offset 0, although
            // extraction turns both back into offset 0.
            if (aLex.indexOf('Z') > 0) { // check Z first

                return tz(aInlined, TZ_Z);

            }
            else {

                final int tz = aXMLCal.getTimezone();

                if (tz == DatatypeConstants.FIELD_UNDEFINED) {
                    return tz(aInlined, TZ_NONE);
                }
                // Offsets are stored in quarter hours: +05:45 is 345 minutes, or 23 quarters,
                // while +05:10 is rejected. -00:15 and -00:30 would take the Z and no-timezone
                // codes, so they are not inlined either.
                if (tz % TZ_OFFSET_PRECISION != 0 || tz == -15 || tz == -30) {
                    return NOT_INLINABLE; // not a multiple of 15 minutes
                }
                else {
                    // Negative offsets rely on setBits keeping the low seven bits. For example,
                    // -05:00 is -300 minutes, or -20 quarters, and is stored as 108.
                    // adjustTZafterExtraction turns that back into -300.
                    return tz(aInlined, tz / TZ_OFFSET_PRECISION);
                }
            }
        }

        @Override
        public Literal extract(final long theLong) {

            final int years = (int) extractBits(theLong, YEAR, YEAR + YEAR_LEN);
            final int months = (int) extractBits(theLong, MONTH, MONTH + MONTH_LEN);
            final int days = (int) extractBits(theLong, DAY, DAY + DAY_LEN);
            final int hours = (int) extractBits(theLong, HOUR, HOUR + HOUR_LEN);
            final int minutes = (int) extractBits(theLong, MINUTES, MINUTES + MINUTES_LEN);
            final int milliSeconds = (int) extractBits(theLong, MILLI, MILLI + MILLI_LEN);
            int tz = (int) extractBits(theLong, TZ, TZ + TZ_LEN);

            // Splits the combined field again: 56789 becomes second 56 and fraction 789.
            final int sec = milliSeconds / 1000;

            final int fractionSec = milliSeconds % 1000;

            tz = adjustTZafterExtraction(tz);

            // A zero fraction is left undefined rather than given as 0 milliseconds.
            final int fs = fractionSec == 0 ? DatatypeConstants.FIELD_UNDEFINED : fractionSec;

            final XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendar(years, months, days, hours, minutes, sec, fs, tz);

            return literal(aCal, DATETIME);
        }

        /**
         * @param theTZ the extracted time zone field, in quarters of an hour
         * @return      the time zone offset in minutes
         */
        public static int adjustTZafterExtraction(int theTZ) {
            // The two reserved codes are checked before sign handling; otherwise 127 and 126 would
            // read as -1 and -2 quarters.
            if (theTZ == TZ_NONE) {
                theTZ = DatatypeConstants.FIELD_UNDEFINED;
            }
            else if (theTZ == TZ_Z) {
                theTZ = 0;
            }
            else if (isSet(theTZ, TZ_LEN - 1)) { // if negative
                theTZ |= ~bitMask(0, TZ_LEN - 1); // restore sign
                theTZ *= TZ_OFFSET_PRECISION;
            }
            else {
                theTZ *= TZ_OFFSET_PRECISION;
            }
            return theTZ;
        }
    }

    static class IntegerInliner extends AbstractInliner {

        /**
         * The payload is a 59-bit two's-complement number, so the allowed range is from -2^58 up
         * to but not including 2^58.
         */
        final long MAX_INTEGER = (1l << (INLINED_LENGTH - 1));

        @Override
        public long inlineLiteral(final Literal theLiteral) {
            try {
                final long aLong = longValue(theLiteral);
                if (aLong >= MAX_INTEGER || aLong < -MAX_INTEGER) {
                    return NOT_INLINABLE;
                }
                long aInlined = inlineDatatype(INLINED_TYPES.INTEGER.getDatatype());
                aInlined = inlineLong(aInlined, aLong);
                return aInlined;
            }
            catch (final IllegalArgumentException e) {
                // Also covers NumberFormatException, a subclass, when the label does not parse.
                return NOT_INLINABLE;
            }
        }

        @SuppressWarnings("static-method")
        long inlineLong(long theInlined, final long theInt) {
            // Only the low 59 bits are written, which is why negative numbers need sign extension
            // in extractLong.
            theInlined = setBits(theInlined, theInt, 0, INLINED_LENGTH);
            return theInlined;
        }

        @SuppressWarnings("static-method")
        long extractLong(final long theValue) {
            long aExtracted = extractBits(theValue, 0, INLINED_LENGTH);
            // Bit 58 is the sign of the payload. If it is set, all bits above it are filled, so
            // -1, stored as 59 one-bits, comes back as -1L.
            if (isSet(aExtracted, INLINED_LENGTH - 1)) {
                aExtracted = (aExtracted | ~bitMask(0, INLINED_LENGTH));
            }
            return aExtracted;
        }

        @Override
        public Literal extract(final long theValue) {
            return literal(extractLong(theValue), INTEGER);
        }
    }

    static class FloatInliner extends IntegerInliner {
        @Override
        public long inlineLiteral(final Literal theLiteral) {
            // NaN and the infinities are rejected. Every finite float's 32-bit pattern is then
            // stored through the integer path.
            final float aFloatValue = floatValue(theLiteral);
            if (Float.isNaN(aFloatValue) || Float.isInfinite(aFloatValue)) {
                return NOT_INLINABLE;
            }
            final int aInt = Float.floatToIntBits(aFloatValue);
            long aInlined = inlineDatatype(INLINED_TYPES.FLOAT.getDatatype());
            // The int is widened with sign extension, so negative floats set bit 58 and fit in the
            // 59-bit range.
            aInlined = super.inlineLong(aInlined, aInt);
            return aInlined;
        }

        @Override
        public Literal extract(final long theValue) {
            // Truncating the sign-extended long back to int recovers the original 32 bits exactly.
            final int aExtracted = (int) super.extractLong(theValue);
            return literal(Float.intBitsToFloat(aExtracted));
        }
    }

    /**
     * We encode the scale as a «small» integer, using simple offsetting
     */
    static class DecimalInliner extends AbstractInliner {
        /** number of bits used for the scale */
        static final int DECIMAL_SCALE = 10;

        /**
         * Payload layout: the unscaled value is a 49-bit two's-complement number in bits 0 to 48
         * (VALUE_LO to VALUE_HI), and the scale, offset by 512, sits in bits 49 to 58 (SCALE_LO to
         * SCALE_HI).
         */
        static final int DECIMAL_MANTISSA = 48;

        /** bound of the unscaled value */
        static final long MAX_UNSCALED = 1L << DECIMAL_MANTISSA;

        static final BigInteger MAX_I = BigInteger.valueOf(MAX_UNSCALED);

        static final BigInteger MIN_I = BigInteger.valueOf(-MAX_UNSCALED);

        static final int MAX_SCALE = 1 << DECIMAL_SCALE; // 2^10=1024

        /**
         * The scale range is -512 to 511, so after subtracting MIN_S it falls between 0 and 1023
         * and fits the 10 scale bits.
         */
        static final int MAX_S = MAX_SCALE / 2 - 1;

        static final int MIN_S = -MAX_SCALE / 2;

        static final int SCALE_LO = DECIMAL_MANTISSA + 1;

        static final int SCALE_HI = INLINED_LENGTH;

        static final int VALUE_LO = 0;

        static final int VALUE_HI = SCALE_LO;

        @Override
        public long inlineLiteral(final Literal theLiteral) {

            final BigDecimal aBigDec = decimalValue(theLiteral);

            final BigInteger aValue = aBigDec.unscaledValue();

            final int aScale = aBigDec.scale();

            // canInline must pass before packing, since inlineDecimal writes the bits without any
            // range check.
            if (canInline(aValue, aScale)) {

                long aInlined = inlineDatatype(getDatatype());

                aInlined = inlineDecimal(aInlined, aValue, aScale);

                return aInlined;
            }

            return NOT_INLINABLE;
        }

        /**
         * @param theValue  the unscaled value
         * @param theScale  the scale
         * @return          whether both fit in the inlined representation
         */
        boolean canInline(final BigInteger theValue, final int theScale) {

            if (theValue.compareTo(MAX_I) >= 0 || theValue.compareTo(MIN_I) < 0) {
                return false;
            }
            // encode the scale with as a «tiny» integer
            if (theScale > MAX_S || theScale < MIN_S) {
                return false;
            }
            return true;
        }

        long inlineDecimal(final long theLong, final BigInteger theValue, final int theScale) {
            long aInlined = theLong;
            // For example, 12.345 has unscaled value 12345 and scale 3, so the scale field holds
            // 515 and the value field holds 12345.
            aInlined = setBits(aInlined, theScale - MIN_S, SCALE_LO, SCALE_HI);
            aInlined = setBits(aInlined, theValue.longValue(), VALUE_LO, VALUE_HI);
            return aInlined;
        }

        long getDatatype() {
            return INLINED_TYPES.DECIMAL.getDatatype();
        }

        @Override
        public Literal extract(final long theValue) {
            final BigDecimal aBigDec = extractDecimal(theValue);
            return literal(aBigDec);
        }

        BigDecimal extractDecimal(final long theValue) {
            final int aScale = (int) extractBits(theValue, SCALE_LO, SCALE_HI) + MIN_S;
            long aValue = extractBits(theValue, VALUE_LO, VALUE_HI);
            // Bit 48 is the sign of the unscaled value. If it is set, all bits above it are filled
            // before rebuilding.
            if (isSet(theValue, VALUE_HI - 1)) {
                aValue |= ~bitMask(0, VALUE_HI);
            }
            return BigDecimal.valueOf(aValue, aScale);
        }
    }

    static class NormalizedDecimalInliner extends DecimalInliner {

        /**
         * Normalizes the value by removing superfluous precision by dividing by 10 when possible (and is possibly beyond
         * max scale)
         */
        @Override
        long inlineDecimal(final long theLong, final BigInteger theValue, int theScale) {

            // Only an even value can be a multiple of 10, so the parity test skips the division
            // for odd ones. Each exact division by 10 lowers the scale by one: 1.500 (1500, scale
            // 3) becomes 15 with scale 1.
            long aCompactValue = theValue.longValue();

            while (Math.abs(aCompactValue) >= 10 && (aCompactValue & 1) == 0) {
                final long r = aCompactValue % 10;
                if (r != 0) {
                    break;
                }
                aCompactValue /= 10;
                theScale--;
            }

            long aInlined = theLong;
            aInlined = setBits(aInlined, theScale - MIN_S, SCALE_LO, SCALE_HI);
            aInlined = setBits(aInlined, aCompactValue, VALUE_LO, VALUE_HI);
            return aInlined;
        }
    }

    /**
     * Valid doubles that are «naturally inlined» (no prior computation)
     */
    static class DoubleAsDecimalInliner extends DecimalInliner {

        /**
         * Every power of ten up to 1e22 is exactly representable as a double, so dividing or
         * multiplying by one adds no error beyond a single rounding.
         */
        private static final double[] DOUBLE_10_POW = {1e0, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11, 1e12, 1e13, 1e14,
                                                       1e15, 1e16, 1e17, 1e18, 1e19, 1e20, 1e21, 1e22};


        @Override
        public long inlineLiteral(final Literal theLiteral) {

            final double aVal = doubleValue(theLiteral);

            // Base form takes the literal's decimal reading of its label; the normalized subclass
            // builds the decimal from the parsed double instead.
            final BigDecimal aBigDec = getDecimal(theLiteral, aVal);

            final BigInteger aValue = aBigDec.unscaledValue();

            final int aScale = aBigDec.scale();

            // NaN is rejected; all other values must still fit the decimal limits of canInline.
            if (!Double.isNaN(aVal) && canInline(aValue, aScale)) {

                long aInlined = inlineDatatype(getDatatype());

                aInlined = inlineDecimal(aInlined, aValue, aScale);

                return aInlined;
            }

            return NOT_INLINABLE;
        }

        BigDecimal getDecimal(final Literal theLiteral, @SuppressWarnings("unused") final double theDoubleVal) {
            return decimalValue(theLiteral);
        }

        @Override
        public Literal extract(final long theValue) {

            final int aScale = (int) extractBits(theValue, SCALE_LO, SCALE_HI) + MIN_S;

            long aValue = extractBits(theValue, VALUE_LO, VALUE_HI);

            if (isSet(theValue, VALUE_HI - 1)) {
                aValue |= ~bitMask(0, VALUE_HI);
            }

            double aDouble;

            // For scales from 1 to 22 or from -1 to -22 the double is built directly: unscaled 125
            // with scale 2 gives 125 / 100 = 1.25.
            if (aScale > 0 && aScale < DOUBLE_10_POW.length) {
                aDouble = aValue / DOUBLE_10_POW[aScale];
            }
            else if (aScale < 0 && aScale > -DOUBLE_10_POW.length) {
                aDouble = aValue * DOUBLE_10_POW[-aScale];
            }
            else {
                // Scale 0 and scales beyond the table go through BigDecimal.
                aDouble = BigDecimal.valueOf(aValue, aScale).doubleValue();
            }

            return literal(aDouble);
        }

        @Override
        long getDatatype() {
            return INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype();
        }
    }

    static class NormalizedDoubleAsDecimalInliner extends DoubleAsDecimalInliner {

        /**
         * Uses the decimal form of the parsed double instead of the lexical form of the literal
         */
        @Override
        BigDecimal getDecimal(@SuppressWarnings("unused") final Literal theLiteral, final double theDoubleVal) {
            // BigDecimal.valueOf uses the double's shortest string form, so "1.50" becomes
            // unscaled 15 with scale 1 instead of 150 with scale 2. For NaN or infinity it throws
            // NumberFormatException, which inline turns into NOT_INLINABLE.
            return BigDecimal.valueOf(theDoubleVal);
        }
    }
}
