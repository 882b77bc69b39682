package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.primitives.Bits;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * For a value that can be "inlined", encode the data instead of having an ID to
 * point towards the value in the dictionary.
 * </p>
 * <p>
 * Values are encoded into a single long, with a reserved high bit indicating that this is
 * an "inlined" value. This allows it to be used in its place already and prevents
 * it from being confused with the dictionary IDs.
 * </p>
 * <p>
 * In certain cases, the job to become "inlined" is rather convoluted. For some Literal
 * types (datatypes), they need to be handled specifically. So the inlining process should
 * go like the following:
 * </p>
 * <ol>
 * <li>figure out the datatype</li>
 * <li>set the "Inlined" bit to mark as non-dictionary</li>
 * <li>set the datatype bits</li>
 * <li>Call specific impl to encode the data</li>
 * </ol>
 *
 */
public class ValueInliner {

	/**
	 * Marker returned for values that cannot be inlined
	 */
	static final long NOT_INLINABLE = -1L;

	/**
	 * Number of bits in a long
	 */
	private static final int LONG_LENGTH = Long.SIZE;

	/**
	 * min to use when extracting/inlining data
	 */
	private static final int INLINED_LENGTH = LONG_LENGTH - 5;

	/**
	 * The bit index to indicate that this is inlined data
	 */
	private static final int INLINE_FLAG_BIT = LONG_LENGTH - 2;

	/**
	 * Number of bits the datatype requires, an encoding of inlined data types
	 */
	private static final int TYPE_LENGTH = 3;

	private final LiteralInlinerProvider mInlinerProvider;

	/**
	 * These numbers are written into bits 59 to 61 of each inlined long and read back by extract,
	 * so they must fit the three TYPE_LENGTH bits (0 to 7). Renumbering one would decode existing
	 * inlined longs as a different type.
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
		INLINED_TYPES(int theType) {
			mDatatype = theType;
		}

		int getDatatype() {
			return mDatatype;
		}
	}

	ValueInliner(final LiteralInlinerProvider theProvider) {
		mInlinerProvider = theProvider;
	}

	public long inline(final Value theValue) {
		// Any exception, such as a malformed lexical form, ends in NOT_INLINABLE rather than
		// reaching the caller.
		try {
			if (theValue == null || ! (theValue instanceof Literal)) {
				return NOT_INLINABLE;
			}
			final Literal aLiteral = (Literal)theValue;
			final Datatype aDatatype = aLiteral.datatype();
			// UDF datatypes are never inlined, even if the provider has an inliner for them.
			if (aDatatype == Datatype.UDF) {
				return NOT_INLINABLE;
			}

			final LiteralInliner aInliner = mInlinerProvider.getInliner(aDatatype);
			if (aInliner == null) {
				return NOT_INLINABLE;
			}

			return aInliner.inlineLiteral(aLiteral);
		} catch (Exception e) {
			//gulp.
		}
		return NOT_INLINABLE;
	}

	/**
	 * convert the long back into the original Literal
	 * @param theLong
	 * @return the Literal or null if can not produce valid
	 */
	public Literal extract(final long theLong) {
		// Longs without the flag, including NOT_INLINABLE, give null.
		if (isInlined(theLong)) {
			final long aDatatype = Bits.extractBits(theLong, INLINED_LENGTH, INLINE_FLAG_BIT);
			final LiteralInliner aInliner = mInlinerProvider.getInliner((int) aDatatype);
			if (aInliner != null) {
				return aInliner.extract(theLong);
			}
		}
		return null;
	}

	public static boolean isInlined(final long theLong) {
		// NOT_INLINABLE is -1, which has every bit set, including the inline flag, so it must be
		// ruled out before the flag is tested.
		return theLong != NOT_INLINABLE && Bits.isSet(theLong, INLINE_FLAG_BIT);
	}

	/**
	 * Each Literal "inliner" encodes a literal into a long and decodes it back
	 */
	interface LiteralInliner {

		long inlineLiteral(final Literal theLiteral);

		Literal extract(final long theValue);
	}

	/**
	 * Provide an inliner ... call this the same way you would a
	 * query for a type.
	 */
	interface LiteralInlinerProvider {

		LiteralInliner getInliner(final Datatype theDatatype);

		LiteralInliner getInliner(final int theDatatype);

	}

	/**
	 * make sure we don't stomp on the top bits
	 * @param theLong
	 * @return
	 */
	static long maskReservedBits(final long theLong) {
		// Keeps only bits 0 to 58, clearing the type and flag bits.
		return theLong & Bits.bitMask(0,INLINED_LENGTH);
	}

	abstract static class AbstractInliner implements LiteralInliner {

		/**
		 * mark as an inlined value and set the datatype bits
		 * @param theDatatype
		 * @return
		 */
		long inlineDatatype(final long theDatatype) {
			// Sets the datatype in bits 59 to 61 and the flag at bit 62. The payload bits stay
			// zero for the subclass to fill.
			long aInlined = 0;
			// datatype goes in the bits between INLINED_LENGTH and INLINE_FLAG_BIT
			aInlined = Bits.setBits(aInlined, theDatatype, INLINED_LENGTH, INLINE_FLAG_BIT);
			aInlined = Bits.setBits(aInlined, INLINE_FLAG_BIT, INLINE_FLAG_BIT + 1);
			return aInlined;
		}

	}

	/**
	 * Boolean inlining which is very simple (0 or 1)
	 */
	static class BooleanInliner extends AbstractInliner {

		@Override
		public long inlineLiteral(final Literal theLiteral) {
			// be generous in what we receive...
			final String aLabel = theLiteral.label();
			int aIntValue = 0;
			long aInlined = inlineDatatype(INLINED_TYPES.BOOLEAN.getDatatype());

			// The payload is 1 for true and 0 for false. Any label other than 1, 0, true or false
			// (in any case) is not inlinable.
			if (aLabel.equals("1") || aLabel.equalsIgnoreCase("true")) {
				aIntValue = 1;
			} else if (aLabel.equals("0") || aLabel.equalsIgnoreCase("false")) {
				aIntValue = 0;
			} else {
				return NOT_INLINABLE; //i.e. can't inline
			}
			return Bits.setBits(aInlined, aIntValue, 0, INLINED_LENGTH);
		}

		@Override
		public Literal extract(final long theValue) {
			final long aExtracted = Bits.extractBits(theValue, 0, INLINED_LENGTH);
			// Any nonzero payload reads back as true.
			return Values.literal(aExtracted != 0);
		}

	}

	static class DateInliner extends DateTimeInliner {
		@Override
		@SuppressWarnings("PMD.UseVarargs")
		public Literal extract(long theLong) {
			// A date reads only the year, month, day and timezone fields; the time bits are
			// ignored.
			final int years = (int) Bits.extractBits(theLong, DateTimeInliner.YEAR, DateTimeInliner.TZ);
			final int months = (int) Bits.extractBits(theLong, DateTimeInliner.MONTH, DateTimeInliner.YEAR);
			final int days = (int) Bits.extractBits(theLong, DateTimeInliner.DAY, DateTimeInliner.MONTH);
			int tz = (int) Bits.extractBits(theLong, DateTimeInliner.TZ, DateTimeInliner.TZ + DateTimeInliner.TZ_LEN);
			tz = adjustTZafterExtraction(tz);
			XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendarDate(years, months, days, tz);
			return Values.literal(aCal, Datatype.DATE);
		}

		@Override
		long getDatatype() {
			return INLINED_TYPES.DATE.getDatatype();
		}
	}

	static class DateTimeInliner extends AbstractInliner {

		final DatatypeFactory mJAXPFactory = Values.DATATYPE_FACTORY;

		static final int DATE_LEN = 22;
		static final int TIME_LEN = 27;

		/*
		 * timestamp encoding components
		 */
		static final int MILLI = 0;
		/**
		 * Layout from bit 0: seconds-with-milliseconds 0-15, minutes 16-21, hour 22-26, day 27-31,
		 * month 32-35, year 36-48, timezone 49-55. All of it stays below bit 59. Sixteen bits hold
		 * up to 65535, enough for seconds × 1000 + milliseconds.
		 */
		static final int MILLI_LEN = 16;
		static final int MINUTES = MILLI + MILLI_LEN;
		static final int MINUTES_LEN = 6;
		static final int HOUR = MINUTES + MINUTES_LEN;
		static final int HOUR_LEN = 5;
		static final int DAY = HOUR + HOUR_LEN;
		static final int DAY_LEN = 5;
		static final int MONTH = DAY + DAY_LEN;
		static final int MONTH_LEN = 4;
		static final int YEAR = MONTH + MONTH_LEN;
		static final int YEAR_LEN = 13;
		/**
		 * 13 bits hold up to 8191, but inlineLiteral accepts only years 0 to 7999.
		 */
		static final int MAX_YEARS = 8000; //assuming no negatives
		static final int TZ = YEAR + YEAR_LEN;
		static final int TZ_LEN = 7;
		/**
		 * Codes 127 (Z) and 126 (no timezone) are checked before the field is read as a signed
		 * count of quarter hours.
		 */
		static final int TZ_Z = 127;
		static final int TZ_NONE = TZ_Z - 1;

		/**
		 * Offsets are stored in units of 15 minutes. For example, +05:30 is 330 minutes and is
		 * stored as 22.
		 */
		static final int TZ_OFFSET_PRECISION = (15);// minutes (off set will be a multiple of 15m up to and including the max/min ZONE)

		static final BigDecimal MAX_INLINE_FRAC_SECS_PREC = new BigDecimal(".001");

		long getDatatype() {
			return INLINED_TYPES.DATETIME.getDatatype();
		}

		protected long time(long theLong, final int theHour, final int theMins, final int theMicrosec) {
			theLong = Bits.setBits(theLong, theHour, HOUR, DAY);
			theLong = Bits.setBits(theLong, theMins, MINUTES, HOUR);
			theLong = Bits.setBits(theLong, theMicrosec, MILLI, MINUTES);
			return theLong;
		}

		protected long date(long theLong, final int theYear, final int theMonth, final int theDay) {
			theLong = Bits.setBits(theLong, theYear, YEAR, TZ);
			theLong = Bits.setBits(theLong, theMonth, MONTH, YEAR);
			theLong = Bits.setBits(theLong, theDay, DAY, MONTH);
			return theLong;
		}

		protected long tz(long theLong, final int theTZinQuarters) {
			theLong = Bits.setBits(theLong, theTZinQuarters, TZ, TZ + TZ_LEN);
			return theLong;
		}

		@Override
		public long inlineLiteral(Literal theLiteral) {
			final String aLex = theLiteral.label().trim();
			final XMLGregorianCalendar aXMLCal = Literal.calendarValue(theLiteral);

			long aInlined = inlineDatatype(getDatatype());

			if (aXMLCal.getFractionalSecond() != null) {
				BigDecimal fs = aXMLCal.getFractionalSecond();
				// Only millisecond precision fits. A fraction of 0.25 passes, while 0.0005 leaves
				// a nonzero remainder and is rejected.
				if (! fs.remainder(MAX_INLINE_FRAC_SECS_PREC).stripTrailingZeros().equals(BigDecimal.ZERO) ) {
					//not inlinable
					return NOT_INLINABLE;
				}
			}
			int y = aXMLCal.getYear();
			// An undefined year is Integer.MIN_VALUE, so it fails this check just as a negative
			// year does.
			if (y >= 0 && y < MAX_YEARS) {
				aInlined = date(aInlined, aXMLCal.getYear(), aXMLCal.getMonth(), aXMLCal.getDay());
				// Seconds and milliseconds share one field, so 12.345 s is stored as 12345.
				aInlined = time(aInlined, aXMLCal.getHour(), aXMLCal.getMinute(), (aXMLCal.getSecond() * 1000 + aXMLCal.getMillisecond()));
				// A label with 'Z' after its first character gets the Z code.
				if (aLex.indexOf('Z') > 0) {
					return tz(aInlined, TZ_Z);
				}
				final int tz = aXMLCal.getTimezone();
				// getTimezone returns the JAXP undefined-field value when the literal has no
				// timezone.
				if (tz == Integer.MIN_VALUE) {
					return tz(aInlined, TZ_NONE);
				}
				// otherwise try and be decent about how much precision we can do
				// -00:15 and -00:30 would be stored as the Z and no-timezone codes.
				if (tz % TZ_OFFSET_PRECISION != 0 || tz == -TZ_OFFSET_PRECISION || tz == -2 * TZ_OFFSET_PRECISION) {
					// An offset such as +05:45 (345 minutes) is not a whole number of quarter
					// hours.
					return NOT_INLINABLE;
				}
				return tz(aInlined, tz / TZ_OFFSET_PRECISION);
			}
			return NOT_INLINABLE;
		}

		@Override
		@SuppressWarnings("PMD.UseVarargs")
		public Literal extract(long theLong) {
			final int years = (int) Bits.extractBits(theLong, YEAR, TZ);
			final int months = (int) Bits.extractBits(theLong, MONTH, YEAR);
			final int days = (int) Bits.extractBits(theLong, DAY, MONTH);
			final int hours = (int) Bits.extractBits(theLong, HOUR, DAY);
			final int minutes = (int) Bits.extractBits(theLong, MINUTES, HOUR);
			final int milliSeconds = (int) Bits.extractBits(theLong, MILLI, MINUTES);
			int tz = (int) Bits.extractBits(theLong, TZ, TZ + TZ_LEN);
			int sec = milliSeconds / 1000;
			int fractionSec = milliSeconds % 1000;
			tz = adjustTZafterExtraction(tz);

			// A zero millisecond part is passed as undefined, so the rebuilt literal shows no
			// fractional seconds.
			int fs = (fractionSec == 0 ? Integer.MIN_VALUE : fractionSec);

			XMLGregorianCalendar aCal = mJAXPFactory.newXMLGregorianCalendar(years, months, days, hours, minutes, sec, fs, tz);
			return Values.literal(aCal, Datatype.DATETIME);
		}

		int adjustTZafterExtraction(final int theTZ) {
			int aTZ;
			if (theTZ == TZ_NONE) {
				aTZ = Integer.MIN_VALUE;
			} else if (theTZ == TZ_Z) {
				aTZ = 0;
			} else if (Bits.isSet(theTZ, TZ_LEN - 1)) { // negative offset
				// If bit 6 is set, the 7-bit count is negative and the OR sign-extends it. For
				// example, a stored 108 becomes -20, and × 15 gives -300 minutes (-05:00).
				aTZ = theTZ | 0xffffff80;
				aTZ *= TZ_OFFSET_PRECISION;
			} else {// positive
				aTZ = theTZ * TZ_OFFSET_PRECISION;
			}
			return aTZ;
		}
	}

	static class IntegerInliner extends AbstractInliner {

		// since we have 58 bits available post the reserved bits.....
        final long MAX_INTEGER = 288230376151711744L;

		@Override
		public long inlineLiteral(Literal theLiteral) {
			try {
				final long aLong = Literal.longValue(theLiteral);
				// the sign bit sits at bit 58, so only -2^58 .. 2^58 - 1 survive the round trip
				if (aLong >= MAX_INTEGER || aLong < -MAX_INTEGER) {
					// MAX_INTEGER is 2^58, so the accepted range is -2^58 to 2^58 - 1, exactly
					// what 59 bits hold in two's complement.
					return NOT_INLINABLE;
				}
				final long aInlined = inlineDatatype(INLINED_TYPES.INTEGER.getDatatype());
				return inlineLong(aInlined, aLong);
			} catch (IllegalArgumentException e) {
				// not within our range
			}
			return NOT_INLINABLE;
		}

		long inlineLong(long theInlined, long theInt) {
			theInlined = Bits.setBits(theInlined, theInt, 0, INLINED_LENGTH);
			return theInlined;
		}

		long extractLong(final long theValue) {
			long aExtracted = Bits.extractBits(theValue, 0, INLINED_LENGTH);
			// preserve the sign bit by filling up to 64 bits
			if (Bits.isSet(aExtracted, INLINED_LENGTH - 1)) {
				// Bit 58 is the sign of the 59-bit payload, and the mask sets bits 59 to 63. For
				// -1, the 59 low ones become all 64 ones.
				aExtracted |= 0xF800000000000000L;
			}
			return aExtracted;
		}

		@Override
		public Literal extract(final long theValue) {
			return Values.literal(extractLong(theValue), Datatype.INTEGER);
		}
	}

	static class FloatInliner extends IntegerInliner {

		@Override
		public long inlineLiteral(Literal theLiteral) {
			float aFloatValue = Literal.floatValue(theLiteral);
			// NaN and infinities are never inlined.
			if (Float.isNaN(aFloatValue) || Float.isInfinite(aFloatValue)) {
				return NOT_INLINABLE;
			}

			long aInlined = inlineDatatype(INLINED_TYPES.FLOAT.getDatatype());
			// A little hacktastic.. widen the float bits to a long
			return super.inlineLong(aInlined, Float.floatToIntBits(aFloatValue));
		}

		@Override
		public Literal extract(final long theValue) {
			// The cast keeps the low 32 bits, which are the original float bits. Sign extension
			// only touched the upper half.
			int aExtracted = (int)super.extractLong(theValue);
			return Values.literal(Float.intBitsToFloat(aExtracted));
		}

	}

	static class DecimalInliner extends AbstractInliner {

		// hold the exponent
		static final int DECIMAL_SCALE = 10;
		/*
		 * fill as much of the unscaled value into the remaining bits, keeping
		 * one extra bit for the sign
		 */
		static final int DECIMAL_MANTISSA = INLINED_LENGTH - 1 - DECIMAL_SCALE;

		/**
		 * With 48 bits of magnitude plus a sign bit, the unscaled value must lie in -2^48 .. 2^48
		 * - 1, where 2^48 = 281474976710656.
		 */
		static final long MAX_UNSCALED = 1L << DECIMAL_MANTISSA;

		/*
		 * ~281 trillion max (and min)
		 */
		static final BigInteger MAX_I = BigInteger.valueOf(MAX_UNSCALED);
		static final BigInteger MIN_I = BigInteger.valueOf(MAX_UNSCALED).negate();
		static final int MAX_SCALE = 1 << (DECIMAL_SCALE);
		/**
		 * The scale takes 10 bits stored with an offset of 512. MAX_S is 511 and MIN_S is -512, so
		 * scale 1 is stored as 513.
		 */
		static final int MAX_S = (MAX_SCALE / 2 - 1);
		static final int MIN_S = ~MAX_S;

		/*
		 * some business with keeping the sign bit
		 */
		static final int SCALE_LO = DECIMAL_MANTISSA + 1;
		/**
		 * The scale occupies bits 49 to 58 and the unscaled value bits 0 to 48, filling all 59
		 * payload bits.
		 */
		static final int SCALE_HI = SCALE_LO + DECIMAL_SCALE;
		static final int VALUE_LO = 0;
		static final int VALUE_HI = VALUE_LO + DECIMAL_MANTISSA + 1;

		@Override
		public long inlineLiteral(Literal theLiteral) {
			// the decimal value is reported
			// in the exponent as negative scale (ie 200 = unscaled 2 and scale -2),
			// save it.
			final BigDecimal aBigDec = Literal.decimalValue(theLiteral);

			final BigInteger aValue = aBigDec.unscaledValue();
			final int aScale = aBigDec.scale();

			if (canInline(aValue, aScale)) {

				long aInlined = inlineDatatype(getDatatype());
				/*
				 * we are good to inline
				 */
				return inlineDecimal(aInlined, aValue, aScale);
			}

			// don't inline. ID can always be created
			return NOT_INLINABLE;
		}

		/**
		 * true if the value and scale are within our inlinable range <br>
		 * Intended to be overridden by subclasses
		 *
		 * @param theValue
		 * @param theScale
		 * @return
		 */
		boolean canInline(final BigInteger theValue, final int theScale) {
			// Rejects an unscaled value outside -2^48 .. 2^48 - 1 or a scale outside -512 .. 511.
			return ! (theValue.compareTo(MAX_I) >= 0 || theValue.compareTo(MIN_I) < 0 || theScale > MAX_S || theScale < MIN_S);
		}

		/**
		 * Actual inlining of the data into the long
		 *
		 * @param theLong
		 * @param theValue
		 * @param theScale
		 * @return
		 */
		long inlineDecimal(long theLong, final BigInteger theValue, final int theScale) {
			// For example, 1.5 has unscaled value 15 and scale 1, so 513 goes into the scale bits
			// and 15 into the value bits.
			long aInlined = Bits.setBits(theLong, theScale - MIN_S, SCALE_LO, SCALE_HI);
			// scaled value
			aInlined = Bits.setBits(aInlined, theValue.longValue(), VALUE_LO, VALUE_HI);

			return aInlined;
		}

		long getDatatype() {
			return INLINED_TYPES.DECIMAL.getDatatype();
		}

		@Override
		public Literal extract(final long theValue) {
			return Values.literal(extractDecimal(theValue));
		}

		BigDecimal extractDecimal(final long theValue) {
			final int aScale = (int) Bits.extractBits(theValue, SCALE_LO,SCALE_HI) + MIN_S;
			long aValue = Bits.extractBits(theValue, VALUE_LO, VALUE_HI);

			// Bit 48 is the sign of the unscaled value, and the mask sets bits 49 to 63.
			if (Bits.isSet(theValue, VALUE_HI - 1)) {
				//extend unscaled value
				aValue |= 0xFFFE000000000000L;
			}
			return BigDecimal.valueOf(aValue, aScale);
		}

	}

	/**
	 * make sure we shift down the number as much as we can and adjust the exponent accordingly
	 */
	static class NormalizedDecimalInliner extends DecimalInliner {
		@Override
		long inlineDecimal(long theLong, BigInteger theValue, int theScale) {
			// Trailing zeros are moved into the scale. For example, 1500 with scale 0 becomes 15
			// with scale -2, and 250 with scale 2 becomes 25 with scale 1. The even test is a
			// cheap check before the remainder, since every multiple of ten is even.
			long aCompactValue = theValue.longValue();
			// while the unscaled value is a multiple of 10, divide by 10
			// and drop the scale
			while(Math.abs(aCompactValue) >= 10 &&
				(aCompactValue & 0x1) == 0) { //just check last bit
				long r = aCompactValue % 10;
				if (r != 0) {
					break;
				}
				aCompactValue /= 10;
				--theScale;
			}

			long aInlined = Bits.setBits(theLong, theScale - MIN_S, SCALE_LO, SCALE_HI);
			// scaled value
			aInlined = Bits.setBits(aInlined, aCompactValue, VALUE_LO, VALUE_HI);

			return aInlined;
		}
	}

	static class DoubleAsDecimalInliner extends DecimalInliner {

		private static final double[] DOUBLE_10_POW={
			1.0e0,  1.0e1,  1.0e2,  1.0e3,  1.0e4,  1.0e5,  1.0e6,  1.0e7,
			1.0e8,  1.0e9,  1.0e10, 1.0e11, 1.0e12, 1.0e13, 1.0e14, 1.0e15,
			1.0e16, 1.0e17, 1.0e18, 1.0e19, 1.0e20, 1.0e21, 1.0e22};

		@Override
		public long inlineLiteral(Literal theLiteral) {
			final double aVal = Literal.doubleValue(theLiteral);
			final BigDecimal aBigDec  = getDecimal(theLiteral, aVal);
			final BigInteger aValue = aBigDec.unscaledValue();
			final int aScale = aBigDec.scale();

			// NaN is rejected here before anything is encoded.
			if (! Double.isNaN(aVal) && canInline(aValue, aScale)) {
				long aInlined = inlineDatatype(getDatatype());
				/*
				 * we are good to inline
				 */
				return inlineDecimal(aInlined, aValue, aScale);
			}

			// don't inline. ID can always be created
			return NOT_INLINABLE;
		}

		BigDecimal getDecimal(Literal theLiteral, final double theDoubleVal) {
			// the decimal value is reported
			// in the exponent as negative scale (ie 200 = unscaled 2 and scale -2),
			// save it.
			return Literal.decimalValue(theLiteral);
		}

		@Override
		public Literal extract(final long theValue) {
			final int aScale = (int) Bits.extractBits(theValue, SCALE_LO,SCALE_HI) + MIN_S;
			long aValue = Bits.extractBits(theValue, VALUE_LO, VALUE_HI);

			if (Bits.isSet(theValue, VALUE_HI - 1)) {
				//extend unscaled value
				aValue |= 0xFFFE000000000000L;
			}
			double aDouble;
			// Powers of ten up to 1e22 are exact doubles, and unscaled values below 2^48 are exact
			// too, so a single division or multiplication gives the correctly rounded double. Any
			// other scale, including 0, goes through BigDecimal.
			if (aScale > 0 && aScale < DOUBLE_10_POW.length) {
				aDouble = aValue / DOUBLE_10_POW[aScale];
			} else if (aScale < 0 && aScale > -DOUBLE_10_POW.length) {
				aDouble = aValue * DOUBLE_10_POW[-aScale];
			} else {
				aDouble = BigDecimal.valueOf(aValue, aScale).doubleValue();
			}
			return Values.literal(aDouble);
		}

		@Override
		long getDatatype() {
			return INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype();
		}
	}

	static class NormalizedDoubleAsDecimalInliner extends DoubleAsDecimalInliner {

		/**
		 * BigDecimal.valueOf uses the double's shortest string form. So 4.2 is encoded as 42 with
		 * scale 1, not as the long exact binary expansion that new BigDecimal(double) would give.
		 */
		@Override
		BigDecimal getDecimal(final Literal theLiteral, double theDoubleVal) {
			// a particular value of a double need not necessarily be the actual value intended
			// ie 4.2 is not EXACTLY this, but .toString will render this properly
			return BigDecimal.valueOf(theDoubleVal);
		}

	}

}
