package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.DurationLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Date and duration arithmetic that returns ValueOrError.Error instead of throwing for unparseable
 * or mismatched inputs.
 */
public final class CalendarUtils {

	private static final DatatypeFactory DATATYPE_FACTORY = Values.DATATYPE_FACTORY;
	/**
	 * This offset is computed once at class load from the JVM default zone's raw offset in
	 * minutes, so daylight saving is ignored. For example, UTC+05:30 gives 330.
	 */
	private static final int DEFAULT_TZ_OFFSET = (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getRawOffset());

	/**
	 * The class is never meant to be instantiated, even via reflection.
	 */
	private CalendarUtils() {
		throw new AssertionError();
	}

	/**
	 * The result keeps the datatype of the input date. A duration that is unparseable, or that
	 * mixes year-month with day-time fields, gives Error.
	 */
	public static ValueOrError addDurationToCalendar(Literal theDate, Literal theDuration) {
		XMLGregorianCalendar aCalendar;
		if ((aCalendar = assertCalendarLiteral(theDate)) == null) {
			return ValueOrError.Error;
		}

		Duration aDuration = assertDurationLiteral(theDuration);

		if (getOrderedDurationType(aDuration) == null) {
			return ValueOrError.Error;
		}

		// Adding to a clone leaves the calendar held by the input literal unchanged.
		XMLGregorianCalendar aResult = (XMLGregorianCalendar) aCalendar.clone();
		aResult.add(aDuration);

		return ValueOrError.General.of(Values.literal(aResult, theDate.datatype()));
	}

	public static ValueOrError subtractDurationFromCalendar(Literal theDate, Literal theDuration) {
		XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);

		if (aResult == null) {
			return ValueOrError.Error;
		}

		// The clone is taken before the duration is applied, so the input literal's calendar is
		// not changed.
		aResult = (XMLGregorianCalendar) aResult.clone();

		Duration aDuration = assertDurationLiteral(theDuration);

		if (getOrderedDurationType(aDuration) == null) {
			return ValueOrError.Error;
		}

		// Subtraction is done as addition of the negated duration.
		aResult.add(aDuration.negate());

		return ValueOrError.General.of(Values.literal(aResult, theDate.datatype()));
	}

	public static ValueOrError subtractCalendars(final Literal theDate1, final Literal theDate2) {
		XMLGregorianCalendar aFirstDate = assertCalendarLiteral(theDate1);

		if (aFirstDate == null) {
			return ValueOrError.Error;
		}

		XMLGregorianCalendar aSecondDate = assertCalendarLiteral(theDate2);

		if (aSecondDate == null) {
			return ValueOrError.Error;
		}

		// A date without a timezone is read as being in the JVM default offset, so both dates
		// convert to comparable instants.
		if (aFirstDate.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			aFirstDate = (XMLGregorianCalendar) aFirstDate.clone();
			aFirstDate.setTimezone(DEFAULT_TZ_OFFSET);
		}

		if (aSecondDate.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			aSecondDate = (XMLGregorianCalendar) aSecondDate.clone();
			aSecondDate.setTimezone(DEFAULT_TZ_OFFSET);
		}

		// The first date minus the second, in milliseconds. A first date two hours later gives
		// 7200000, which becomes PT2H.
		long span = aFirstDate.toGregorianCalendar().getTimeInMillis() - aSecondDate.toGregorianCalendar().getTimeInMillis();

		Duration aResultDuration = newDurationDayTime(span);

		return ValueOrError.General.of(Values.literal(aResultDuration, Datatype.DURATION_DAYTIME));
	}

	/**
	 * Compute the sum of two dayTimeDurations or two yearMonthDurations.
	 * @param theDuration1  a dayTimeDuration or yearMonthDuration
	 * @param theDuration2  a dayTimeDuration or yearMonthDuration
	 * @return the sum, or an error if the arguments are different duration types (e.g. dayTimeDuration and yearMonthDuration).
	 */
	public static ValueOrError addDurations(final Literal theDuration1, final Literal theDuration2) throws IllegalArgumentException {
		// An unparseable literal yields a null duration and then a null type, which returns Error.
		Duration aDuration1 = assertDurationLiteral(theDuration1);
		OrderedDurationType aDurationType1 = getOrderedDurationType(aDuration1);

		if (aDurationType1 == null) {
			return ValueOrError.Error;
		}

		Duration aDuration2 = assertDurationLiteral(theDuration2);
		OrderedDurationType aDurationType2 = getOrderedDurationType(aDuration2);

		// How to handle duration types:
		//   category 1   ==>   contain only year/month
		//   category 2   ==>   contain only day, hours, minutes, seconds
		// This operation requires both arg1 and arg2 to be of the same category.

		// Category mismatch
		if (aDurationType2 == null || aDurationType1 != aDurationType2) {
			return ValueOrError.Error;
		}

		if (aDurationType1 == OrderedDurationType.YEAR_MONTH) {
			// Convert to months, add them then make a new yearMonthDuration from the result

			Duration aResult = newDurationYearMonth(toMonths(aDuration1) + toMonths(aDuration2));

			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_YEARMONTH));
		}
		else {
			// Convert to milliseconds, add them then make a new dayTimeDuration from the result

			Duration aResult = newDurationDayTime(toMillis(aDuration1) + toMillis(aDuration2));

			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_DAYTIME));
		}

	}

	/**
	 * Compute the difference of two dayTimeDurations or two yearMonthDurations.
	 * @param theDuration1  a dayTimeDuration or yearMonthDuration
	 * @param theDuration2  a dayTimeDuration or yearMonthDuration
	 * @return the difference, or an error if the arguments are different duration types (e.g. dayTimeDuration and yearMonthDuration).
	 */
	public static ValueOrError subtractDurations(final Literal theDuration1, final Literal theDuration2) {
		Duration aDuration1 = assertDurationLiteral(theDuration1);
		OrderedDurationType aDurationType1 = getOrderedDurationType(aDuration1);

		if (aDurationType1 == null) {
			return ValueOrError.Error;
		}

		Duration aDuration2 = assertDurationLiteral(theDuration2);
		OrderedDurationType aDurationType2 = getOrderedDurationType(aDuration2);

		// How to handle duration types:
		//   category 1   ==>   contain only year/month
		//   category 2   ==>   contain only day, hours, minutes, seconds
		// This operation requires both arg1 and arg2 to be of the same category.

		// Category mismatch
		if (aDurationType2 == null || aDurationType1 != aDurationType2) {
			return ValueOrError.Error;
		}

		if (aDurationType1 == OrderedDurationType.YEAR_MONTH) {
			// Convert to months, subtract them then make a new yearMonthDuration from the result

			Duration aResult = newDurationYearMonth(toMonths(aDuration1) - toMonths(aDuration2));

			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_YEARMONTH));
		}
		else {
			// Convert to milliseconds, subtract them then make a new dayTimeDuration from the result

			Duration aResult = newDurationDayTime(toMillis(aDuration1) - toMillis(aDuration2));

			return ValueOrError.General.of(Values.literal(aResult, Datatype.DURATION_DAYTIME));
		}
	}

	/**
	 *<p>Computes the product of a dayTimeDuration and a number or
	 * multiplies the yearMonthDuration by a number</p>
	 */
	public static ValueOrError multiplyDuration(final Literal theDuration, final Literal theFactor) {

		// Only parse failure is rejected here. Unlike the other operations, mixed year-month and
		// day-time durations are not rejected.
		Duration aDuration = assertDurationLiteral(theDuration);

		if (aDuration == null) {
			return ValueOrError.Error;
		}

		BigDecimal aFactor = Literal.decimalValue(theFactor);

		Duration aResultDuration;
		try {
			aResultDuration = aDuration.multiply(aFactor);
		} catch (IllegalStateException e) {
			return ValueOrError.Error;
		}

		// The result keeps the input duration's datatype.
		return ValueOrError.General.of(Values.literal(aResultDuration, theDuration.datatype()));
	}

	/**
	 * <p>Computes the quotient of a dayTimeDuration and an xs:double or
	 * divides a yearMonthDuration by an xs:double.</p>
	 */
	public static ValueOrError divideDurationByNumber(final Literal theDuration, final Literal theFactor) {

		Duration aDuration = assertDurationLiteral(theDuration);

		OrderedDurationType aDurationType = getOrderedDurationType(aDuration);

		if (aDurationType == null) {
			return ValueOrError.Error;
		}

		double aFactor = Literal.doubleValue(theFactor);

		if (aFactor == 0) {
			return ValueOrError.Error;
		}

		Duration aResultDuration;

		if (aDurationType == OrderedDurationType.YEAR_MONTH) {
			long aMonths = toMonths(aDuration);

			// The result rounds to the nearest whole month. P1Y (12 months) divided by 5 is 2.4,
			// which gives P2M.
			long aResult = Math.round(aMonths / aFactor);

			aResultDuration = newDurationYearMonth(aResult);
		}
		else {
			long aMillis = toMillis(aDuration);

			// An infinite divisor gives a zero duration.
			long aResult = Double.isInfinite(aFactor) ? 0 : Math.round(aMillis / aFactor);

			aResultDuration = newDurationDayTime(aResult);
		}

		return ValueOrError.General.of(Values.literal(aResultDuration, theDuration.datatype()));
	}

	/**
	 * Computes the quotient of two dayTimeDurations or of two yearMonthDurations.
	 */
	public static ValueOrError divideDurationByDuration(final Literal theDividend, final Literal theDivisor) {

		Duration aDividend = assertDurationLiteral(theDividend);

		OrderedDurationType aDurationType1 = getOrderedDurationType(aDividend);

		if (aDurationType1 == null) {
			return ValueOrError.Error;
		}

		Duration aDivisor = assertDurationLiteral(theDivisor);

		OrderedDurationType aDurationType2 = getOrderedDurationType(aDivisor);

		if (aDurationType2 == null || aDurationType1 != aDurationType2) {
			return ValueOrError.Error;
		}

		long aDividendValue;
		double aDivisorValue;

		if (aDurationType1 == OrderedDurationType.YEAR_MONTH) {
			aDividendValue = toMonths(aDividend);
			aDivisorValue = toMonths(aDivisor);
		}
		else {    // dayTimeDuration
			aDividendValue = toMillis(aDividend);
			aDivisorValue = toMillis(aDivisor);
		}

		if (aDivisorValue == 0) {
			return ValueOrError.Error;
		}

		// The quotient is computed in double. PT3H divided by PT2H gives 1.5.
		return ValueOrError.General.of(Values.literal(BigDecimal.valueOf(aDividendValue / aDivisorValue)));
	}

	public static ValueOrError.Int compareDurations(Literal theLeft, Literal theRight) {
		Duration aLeft = assertDurationLiteral(theLeft);
		if (aLeft == null) {
			return ValueOrError.Int.Error;
		}
		Duration aRight = assertDurationLiteral(theRight);
		if (aRight == null) {
			return ValueOrError.Int.Error;
		}
		OrderedDurationType aDurationType1 = getOrderedDurationType(aLeft);
		OrderedDurationType aDurationType2 = getOrderedDurationType(aRight);
		if (aDurationType1 == null || aDurationType2 == null || aDurationType1 != aDurationType2) {
			// Mixed or differing types fall back to the javax Duration partial order.
			return ValueOrError.Int.normalize(aLeft.compare(aRight));
		} else{
			long aLeftVal, aRightVal;
			if(aDurationType1 == OrderedDurationType.YEAR_MONTH) {
				aLeftVal = toMonths(aLeft);
				aRightVal = toMonths(aRight);
			}
			else {
				aLeftVal = toMillis(aLeft);
				aRightVal = toMillis(aRight);
			}
			// Durations of the same type compare by total months or milliseconds, so P1Y equals
			// P12M.
			return ValueOrError.Int.normalize(Longs.compare(aLeftVal, aRightVal));
		}
	}

	/**
	 * Converts the duration's year and month fields to a total number of months.
	 * @param theDuration a yearMonthDuration
	 * @return The total number of months; the sign of the duration is applied to the result.
	 */
	public static long toMonths(final Duration theDuration) {
		// For example, -P1Y2M gives -14.
		return theDuration.getSign() * (12 * theDuration.getYears() + theDuration.getMonths());
	}

	/**
	 * Converts a duration's day, hours, minutes, and seconds fields to a total number of milliseconds.
	 * @param theDuration a dayTimeDuration
	 * @return The total number of milliseconds; the sign of the duration is applied to the result.
	 */
	public static long toMillis(final Duration theDuration) {

		// Years and months are ignored. Fractional seconds are truncated to milliseconds, so
		// 1.2345 seconds gives 1234.
		BigDecimal aSeconds = (BigDecimal) theDuration.getField(DatatypeConstants.SECONDS);

		long aMillis = 0;
		if(aSeconds != null) {
			aMillis = aSeconds.movePointRight(3).longValue();
		}

		// For example, P1DT2H gives 86400000 + 7200000 = 93600000.
		return theDuration.getSign() * (TimeUnit.DAYS.toMillis(theDuration.getDays()) +
										TimeUnit.HOURS.toMillis(theDuration.getHours()) +
										TimeUnit.MINUTES.toMillis(theDuration.getMinutes()) +
										aMillis);
	}

	/**
	 * Creates a yearMonthDuration
	 * @param theMonths  The number of months that comprises the duration.  The factory will retain the years and months
	 * fields of the result to create the yearMonthDuration.
	 */
	public static Duration newDurationYearMonth(long theMonths) {
		boolean isPositive = theMonths > 0;

		theMonths = Math.abs(theMonths);

		// For example, 14 gives P1Y2M and -14 gives -P1Y2M.
		return newDurationYearMonth(isPositive, theMonths / 12, theMonths % 12);
	}

	/**
	 * Creates a yearMonthDuration
	 */
	public static Duration newDurationYearMonth(final boolean isPositive, final long theYear, final long theMonth) {

		// Zero fields are passed as null so they are omitted. The month stays 0 when both fields
		// are zero, so at least one field is present: (true,0,0) gives P0M and (true,2,0) gives
		// P2Y.
		BigInteger aYear = theYear == 0 ? null : BigInteger.valueOf(theYear);
		BigInteger aMonth = theMonth == 0 ? (theYear != 0 ? null : BigInteger.ZERO) : BigInteger.valueOf(theMonth);

		return DATATYPE_FACTORY.newDurationYearMonth(isPositive, aYear, aMonth);
	}

	/**
	 * Create a dayTimeDuration
	 * @param durationInMilliSeconds of the dayTimeDuration
	 * @return dayTimeDuration
	 */
	public static Duration newDurationDayTime(long durationInMilliSeconds) {
		// Splits the milliseconds into days, hours, minutes and seconds, with the milliseconds as
		// the fractional part of the seconds. For example, 93723004 gives P1DT2H2M3.004S.
		long l = durationInMilliSeconds;

		if (l == 0) {
			// Zero needs an explicit seconds field so the duration has at least one field. The
			// result is PT0S.
			return DATATYPE_FACTORY.newDuration(true, null, null, null, null, null, BigDecimal.ZERO);
		}

		boolean wasMinValue = false;
		final boolean isPositive = l >= 0;

		// Long.MIN_VALUE cannot be negated, so shift it by one and add the millisecond back to the seconds
		if (!isPositive) {
			if (l == Long.MIN_VALUE) {
				l += 1;
				wasMinValue = true;
			}
			l *= -1;
		}

		// seconds
		long s = (l % 60000) + (wasMinValue ? 1 : 0);
		// Whole seconds carry no fraction, so 5000 gives 5 and 5250 gives 5.250.
		final BigDecimal seconds = (s == 0)
									   ? null
									   : (s % 1000 == 0)
											 ? BigDecimal.valueOf((s / 1000))
											 : BigDecimal.valueOf(s, 3);
		l /= 60000;

		// minutes
		long m = l % 60;
		final BigInteger minutes = (m == 0) ? null : BigInteger.valueOf(m);
		l /= 60;

		// hours
		long h = l % 24;
		final BigInteger hours = (h == 0) ? null : BigInteger.valueOf(h);
		l /= 24;

		// days
		final BigInteger days = (l == 0) ? null : BigInteger.valueOf(l);

		// factory create
		return DATATYPE_FACTORY.newDuration(isPositive, null, null, days, hours, minutes, seconds);
	}

	/**
	 * Returns null on any parse failure. Callers turn that null into Error through
	 * getOrderedDurationType.
	 */
	static Duration assertDurationLiteral(final Literal theLiteral) {
		try {
			return theLiteral instanceof DurationLiteral ? ((DurationLiteral) theLiteral).durationValue() : DATATYPE_FACTORY.newDuration(theLiteral.label());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * <p>Obtain an XMLGregorianCalendar from a date literal.</p>
	 *<p>Return null if the literal is not a valid date or dateTime.</p>
	 */
	static XMLGregorianCalendar assertCalendarLiteral(final Literal theLiteral) throws IllegalArgumentException {

		// Only date and dateTime labels are parsed. Every other datatype, including xsd:time,
		// gives null.
		if (theLiteral instanceof CalendarLiteral) {
			return Literal.calendarValue(theLiteral);
		}

		switch (theLiteral.datatype()) {
			case DATE:
			case DATETIME:
				try {
					return DATATYPE_FACTORY.newXMLGregorianCalendar(theLiteral.label());
				} catch (Exception e) {
					return null;
				}
		}

		return null;
	}

	enum OrderedDurationType {
		YEAR_MONTH,    // yearMonthDuration
		DAY_TIME        // dayTimeDuration
	}

	/**
	 * Determine the duration type: year-month or day-time.
	 */
	static OrderedDurationType getOrderedDurationType(final Duration duration) {
		// Returns DAY_TIME when neither years nor months are set, including PT0S. Returns
		// YEAR_MONTH when only years or months are set. Returns null when both groups are set.
		if (duration == null) {
			return null;
		}

		boolean yearSet = duration.isSet(DatatypeConstants.YEARS);
		boolean monthSet = duration.isSet(DatatypeConstants.MONTHS);

		if (!yearSet && !monthSet) {
			return OrderedDurationType.DAY_TIME;
		}

		boolean daySet = duration.isSet(DatatypeConstants.DAYS);
		boolean hourSet = duration.isSet(DatatypeConstants.HOURS);
		boolean minuteSet = duration.isSet(DatatypeConstants.MINUTES);
		boolean secondSet = duration.isSet(DatatypeConstants.SECONDS);

		if (!daySet && !hourSet && !minuteSet && !secondSet) {
			return OrderedDurationType.YEAR_MONTH;
		}

		// Mix of year-month and day-time fields
		return null;
	}
}
