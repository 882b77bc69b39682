/*
 * Packs an XML date-time value into fixed bit fields of one long and reads those fields back, so a
 * calendar literal can be held as a primitive. The field constants chain together, each one
 * starting where the one before ends: milliseconds at bit 0, then minutes, hours, days, months and
 * years, with the timezone ending at bit 56. inline writes the fields through the private date,
 * time and tz setters. It returns NOT_INLINABLE when a value does not fit. The extract methods
 * read the same ranges back, and adjustTZafterExtraction turns the raw 7-bit timezone into
 * minutes.
 */
package com.drasator.stark.util;

import com.selrobex.common.primitives.Bits;
import com.drasator.stark.XMLCalendar;
import com.drasator.stark.impl.CalendarLiteral;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 *  Inlined DateTime Layout:
 *
 *  <xml><table border="1px">
 *        <tr><th>Bits</th>   <th>Name</th></tr>
 *        <tr><td>0-16</td>   <th>milliseconds</th></tr>
 *        <tr><td>16-22</td>  <th>minutes</th></tr>
 *        <tr><td>22-27</td>  <th>hours</th></tr>
 *        <tr><td>27-32</td>  <th>days</th></tr>
 *        <tr><td>32-36</td>  <th>months</th></tr>
 *        <tr><td>36-49</td>  <th>years</th></tr>
 *        <tr><td>49-56</td>  <th>timezone</th></tr>
 *   </table></xml>
 *
 */
public final class DateTimeInlineUtils {

	/**
	 * Layout of date (not including TZ)
	 */
	public static final int DATE_LEN = 22;
	
	/**
	 * Layout of time (not including TZ)
	 */
	public static final int TIME_LEN = 27;

	/**
	 * Miliseconds
	 */
	public static final int MILLI = 0x0;
	/**
	 * 16 bits, which holds seconds and milliseconds together: the largest value is 59*1000+999 =
	 * 59999, below 65536.
	 */
	public static final int MILLI_LEN = Integer.SIZE/2;
	
	/**
	 * Minutes
	 */
	public static final int MINUTES = MILLI + MILLI_LEN;
	public static final int MINUTES_LEN = 6;
	
	/**
	 * Hours
	 */
	public static final int HOUR = MINUTES + MINUTES_LEN;
	public static final int HOUR_LEN = 5;
		
	/**
	 * Days
	 */
	public static final int DAY = HOUR + HOUR_LEN;
	public static final int DAY_LEN = 5;
	
	/**
	 * Months
	 */
	public static final int MONTH = DAY + DAY_LEN;
	public static final int MONTH_LEN = 4;
	
	/**
	 * Years
	 */
	public static final int YEAR = MONTH + MONTH_LEN;
	public static final int YEAR_LEN = 13;
	/**
	 * The 13-bit year field could hold up to 8191, but inline only accepts years from 0 up to
	 * 7999.
	 */
	public static final int MAX_YEARS = 8000;
	
	
	/**
	 * TZ Bits:
	 * offset in multiples of 15 minutes, 7 bits, the highest bit is the sign.
	 * TZ_Z marks the Z timezone, TZ_NONE marks a missing timezone.
	 */
	public static final int TZ = YEAR + YEAR_LEN;
	public static final int TZ_LEN = 7;
	
	/**
	 * 127 and 126 are the two highest 7-bit patterns, reserved as markers, so no offset may be
	 * stored with either of these patterns.
	 */
	public static final int TZ_Z = (1 << 7)-1;
	public static final int TZ_NONE = TZ_Z-1;
	public static final int TZ_OFFSET_PRECISION = 15;
	
	/**
	 * A fractional second must be a whole multiple of this value to fit in the millisecond field.
	 */
	static final BigDecimal MAX_INLINE_FRAC_SECS_PREC = new BigDecimal(".001");
	
	/**
	 * Returned by inline whenever the calendar cannot be packed.
	 */
	public static final long NOT_INLINABLE = -1L;
	
	public static int extractYears(long theLong) {
		return (int)Bits.extractBits(theLong, YEAR, YEAR+YEAR_LEN);
	}

	public static int extractMonths(long theLong) {
		int m = (int)Bits.extractBits(theLong, MONTH, MONTH+MONTH_LEN);
		// A stored zero means the month was absent, so present months are stored from 1.
		return m == 0 ? DatatypeConstants.FIELD_UNDEFINED : m;
	}

	public static int extractDays(long theLong) {
		int d = (int)Bits.extractBits(theLong, DAY, DAY+DAY_LEN);
		return d == 0 ? DatatypeConstants.FIELD_UNDEFINED : d;
	}
	
	public static int extractHours(long theLong) {
		return (int)Bits.extractBits(theLong, HOUR, HOUR+HOUR_LEN);
	}

	public static int extractMinutes(long theLong) {
		return (int)Bits.extractBits(theLong, MINUTES, MINUTES+MINUTES_LEN);
	}

	public static int extractMillis(long theLong) {
		return (int)Bits.extractBits(theLong, MILLI, MILLI+MILLI_LEN);
	}
	
	public static int extractTimezone(long theLong) {
		int tz = (int)Bits.extractBits(theLong, TZ, TZ+TZ_LEN);
		return adjustTZafterExtraction(tz);
	}

	/**
	 * Maps the raw 7-bit timezone to minutes, FIELD_UNDEFINED when absent or 0 for Z.
	 */
	public static int adjustTZafterExtraction(int theTZ) {
		if (theTZ == TZ_NONE) {
			theTZ = DatatypeConstants.FIELD_UNDEFINED;
		}
		else if (theTZ == TZ_Z) {
			theTZ = 0;
		}
		else if (Bits.isSet(theTZ, TZ_LEN-1)) {
			// negative offset, extend the sign
			theTZ |= (-1<<TZ_LEN);
			// For example, a stored 108 has bit 6 set, OR with -128 gives -20, and -20*15 = -300
			// minutes.
			theTZ = theTZ*TZ_OFFSET_PRECISION;
		}
		else {
			theTZ = theTZ*TZ_OFFSET_PRECISION;
		}
		return theTZ;
	}
	
	/**
	 * The three ranges are disjoint, so the order of the setBits calls does not matter.
	 */
	private static long time(long theLong, int theHour, int theMins, int theMillisec) {
		theLong = Bits.setBits(theLong, theHour, HOUR, HOUR+HOUR_LEN);
		theLong = Bits.setBits(theLong, theMins, MINUTES, MINUTES+MINUTES_LEN);
		theLong = Bits.setBits(theLong, theMillisec, MILLI, MILLI+MILLI_LEN);
		
		return theLong;
	}
	
	private static long date(long theLong, int theYear, int theMonth, int theDay) {
		theLong = Bits.setBits(theLong, theYear, YEAR, YEAR+YEAR_LEN);
		theLong = Bits.setBits(theLong, theMonth, MONTH, MONTH+MONTH_LEN);
		theLong = Bits.setBits(theLong, theDay, DAY, DAY+DAY_LEN);
		
		return theLong;
	}	
	
	private static long tz(long theLong, int theTZinQuarters) {
		theLong = Bits.setBits(theLong, theTZinQuarters, TZ, TZ + TZ_LEN);
		return theLong;
	}	
	
	/**
	 * An already inlined literal returns its stored value as is. Otherwise the fields are written
	 * on top of aInlined, and the method returns NOT_INLINABLE for sub-millisecond fractions, for
	 * years outside 0..7999 and for offsets that cannot be stored.
	 */
	public static long inline(XMLCalendar aXMLCal, long aInlined) {
		if (aXMLCal instanceof CalendarLiteral.Inlined) {
			return ((CalendarLiteral.Inlined) aXMLCal).getInlinedValue();
		}

		final XMLGregorianCalendar cal = aXMLCal.unwrap();
		
		if (cal.getFractionalSecond() != null) {
			BigDecimal fs = cal.getFractionalSecond();
			// BigDecimal.equals also compares scale, so the zero remainder is stripped first. For
			// example, 0.0015 leaves a remainder of 0.0005 and is rejected, while 0.250 passes.
			if (!fs.remainder(MAX_INLINE_FRAC_SECS_PREC).stripTrailingZeros().equals(BigDecimal.ZERO)) {
				return NOT_INLINABLE;
			}
		}
		
		int y = aXMLCal.getYear();
		if (y >= 0 && y < MAX_YEARS) {				
			aInlined = date(aInlined, aXMLCal.getYear(), aXMLCal.getMonth(), aXMLCal.getDay());
			// Seconds and milliseconds share one field, for example 12s 345ms is stored as 12345.
			aInlined = time(aInlined, aXMLCal.getHour(), aXMLCal.getMinute(), aXMLCal.getSecond()*1000+aXMLCal.getMillisecond());
			
			int tz = aXMLCal.getTimezone();
			if (tz == 0) {
				// Z
				aInlined = tz(aInlined, TZ_Z);
			} else if (tz == DatatypeConstants.FIELD_UNDEFINED) {
				// none
				aInlined = tz(aInlined, TZ_NONE);
			}
			else {
			
				// getTimezone is in minutes, so an offset such as +50 minutes is rejected here.
				if (tz % TZ_OFFSET_PRECISION != 0) { // only offsets allowed that are a multiple of 15
					return NOT_INLINABLE;
				}					
				
				// For example, -300 becomes -20, whose low 7 bits are 108 and can be stored. An
				// offset of -15 gives 127 and -30 gives 126, which clash with TZ_Z and TZ_NONE and
				// are rejected.
				tz = tz/TZ_OFFSET_PRECISION;
				// offsets whose 7-bit pattern equals TZ_Z or TZ_NONE cannot be stored
				if ((tz & TZ_Z) >= TZ_NONE) {
					return NOT_INLINABLE;
				}
				aInlined = tz(aInlined, tz);
			}
		} else {
			return NOT_INLINABLE;
		}

		return aInlined;	
	}
}
