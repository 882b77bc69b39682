package com.selrobex.drasator.util;

import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

/**
 * Utility methods for handling {@link Duration}.
 * 
 *
 */
public class DurationUtils {

	/**
	 * Converts a {@link Duration} to the number of months
	 */
	public static long toMonths(final Duration theDuration) {
		// The sign applies to the whole total, and days or smaller fields are ignored. For
		// example, -P1Y2M gives -14.
		return theDuration.getSign() * (12 * theDuration.getYears() + theDuration.getMonths());
	}

	/**
	 * Converts a {@link Duration} to the number of milliseconds.
	 */
	public static long toMillis(final Duration theDuration) {
		// The seconds field may be unset, which counts as zero. Sub-millisecond digits are
		// truncated, so 1.5 seconds gives 1500 and 1.0009 gives 1000. Years and months are not
		// counted.
		BigDecimal aSeconds = (BigDecimal) theDuration.getField(DatatypeConstants.SECONDS);
		long aMillis = 0;
		if (aSeconds != null) {
			aMillis = aSeconds.movePointRight(3).longValue();
		}
		return theDuration.getSign() * (TimeUnit.DAYS.toMillis(theDuration.getDays()) + TimeUnit.HOURS.toMillis(theDuration.getHours())
				+ TimeUnit.MINUTES.toMillis(theDuration.getMinutes()) + aMillis);
	}

	/**
	 * Create a new year month duration from a number of months.
	 * 
	 * @param theDuration in months
	 * @return Ordered duration representing the year month component of the duration
	 */
	public static Duration newDurationYearMonth(final long theDuration) {

		// Zero counts as not positive. For example, -14 gives a negative duration of 1 year and 2
		// months.
		boolean aPositive = theDuration > 0;
		long aValue = Math.abs(theDuration);
		return newDurationYearMonth(aPositive, aValue / 12, aValue % 12);
	}
	
	/**
	 * Create a new year month duration from its sign, years and months.
	 * 
	 * @return Ordered duration representing the year month component of the duration
	 */
	public static Duration newDurationYearMonth(final boolean isPositive, final long theYear, final long theMonth) {
		// Zero fields are left null so they are omitted from the lexical form, e.g. 24 months
		// gives P2Y. When both are zero, months is set to ZERO so the duration still has a field.
		BigInteger aYear = theYear == 0 ? null : BigInteger.valueOf(theYear);
		BigInteger aMonth = theMonth == 0 ? theYear != 0 ? null : BigInteger.ZERO : BigInteger.valueOf(theMonth);

		return Values.DATATYPE_FACTORY.newDurationYearMonth(isPositive, aYear, aMonth);
	}
	
	/**
	 * Create a new day time duration from a number of milliseconds.
	 * 
	 * @return ordered duration representing the day time component of the duration
	 */
	public static Duration newDurationDayTime(long durationInMilliSeconds) {
		
		// All fields would otherwise be null, so zero is written with an explicit zero seconds
		// field.
		if (durationInMilliSeconds == 0) {
			return Values.DATATYPE_FACTORY.newDuration(true, null,null,null,null,null,BigDecimal.ZERO);	
		}
		
		boolean aIsNegative = false;
		boolean aIsPositive = durationInMilliSeconds >= 0;

		if (!aIsPositive) {
			// handle the special case of Long.MIN_VALUE here, see javadoc of Math.abs
			if (durationInMilliSeconds == Long.MIN_VALUE) {
				durationInMilliSeconds++; // avoid overflow
				aIsNegative = true;
			}
			durationInMilliSeconds *= -1;
		}

		// compute seconds, minutes, hours, days
		long aSecs = durationInMilliSeconds % 60000;
		// compensate for special case of Long.MIN_VALUE handling mentioned above
		aSecs += aIsNegative ? 1 : 0;

		// Whole seconds keep scale 0, otherwise scale 3. For example, 90500 ms gives 30.500
		// seconds here and 1 minute below.
		BigDecimal seconds = aSecs == 0 ? null 
				: (aSecs % 1000 == 0 ? BigDecimal.valueOf(aSecs/1000) 
						: BigDecimal.valueOf(aSecs, 3));

		durationInMilliSeconds = durationInMilliSeconds / 60000;
		long aMins = durationInMilliSeconds % 60;
		BigInteger minutes = aMins == 0 ? null : BigInteger.valueOf(aMins);

		durationInMilliSeconds = durationInMilliSeconds / 60;
		long aHours = durationInMilliSeconds % 24;
		BigInteger hours = aHours == 0 ? null : BigInteger.valueOf(aHours);

		durationInMilliSeconds = durationInMilliSeconds / 24;
		// Days are not capped. Years and months stay null so the result is a day-time duration.
		BigInteger days = durationInMilliSeconds == 0 ? null : BigInteger.valueOf(durationInMilliSeconds);

		return Values.DATATYPE_FACTORY.newDuration(aIsPositive, null,
				null, days, hours, minutes, seconds);
	}

	public enum OrderedDurationType {
		YEAR_MONTH,
		DAY_TIME
	}

	/**
	 * Returns null for null input and for mixed durations. A duration with no year or month field
	 * counts as DAY_TIME.
	 */
	public static OrderedDurationType getOrderedDurationType(Duration dur) {
		if (dur == null)
			return null;

		boolean ymd = dur.isSet(DatatypeConstants.YEARS);
		boolean mmd = dur.isSet(DatatypeConstants.MONTHS);

		if (!ymd && !mmd)
			return OrderedDurationType.DAY_TIME;

		boolean dd = dur.isSet(DatatypeConstants.DAYS);
		boolean hd = dur.isSet(DatatypeConstants.HOURS);
		boolean md = dur.isSet(DatatypeConstants.MINUTES);
		boolean sd = dur.isSet(DatatypeConstants.SECONDS);

		if (!dd && !hd && !md && !sd)
			return OrderedDurationType.YEAR_MONTH;

		// We have unordered duration like P2Y56D
		return null;
	}
}
