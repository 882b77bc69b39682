/*
 * Arithmetic helpers for calendar and duration literals used by the date-time filter functions.
 * Each operation first turns its literals into javax.xml.datatype objects through
 * assertCalendarLiteral or assertDurationLiteral, computes with the JDK types, and builds the
 * result with Values.literal, usually keeping the first argument's datatype. The arithmetic
 * methods wrap every failure, including the asserts' own, in an IllegalArgumentException that
 * keeps the cause. The getXxxLiteral methods are lenient versions that return null instead of
 * throwing. All parsing goes through one shared static DatatypeFactory.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorCalendarLiteral;
import com.selrobex.common.rdf.model.DrasatorDurationLiteral;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Utility class for calendar/date/time/datetime objects</p>
 *
 */
public final class CalendarUtils {

	/**
	 * Object factory to create the XML objects
	 */
	private static final DatatypeFactory mDatatypeFactory = DrasatorValueFactory.instance().getDatatypeFactory();

	/**
	 * Private constructor
	 */
	private CalendarUtils() {
		/*no-op*/
	}

	/**
	 * The duration is added to the parsed calendar in place, and that calendar is returned typed
	 * with the first literal's datatype.
	 */
	public static Value addDurationToCalendar(Literal theDate, Literal theDuration) throws IllegalArgumentException {

		try {
			XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);

			Duration aDuration = assertDurationLiteral(theDuration);

			aResult.add(aDuration);

			return Values.literal(aResult, theDate.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Works like addDurationToCalendar with the duration negated, so 2020-03-01 minus P1D gives
	 * 2020-02-29.
	 */
	public static Value subtractDurationFromCalendar(Literal theDate, Literal theDuration) throws IllegalArgumentException {

		try {
			XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);

			Duration aDuration = assertDurationLiteral(theDuration);

			aResult.add(aDuration.negate());

			return Values.literal(aResult, theDate.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Both calendars become epoch milliseconds through toGregorianCalendar, which uses the JVM
	 * default zone when no time zone is set. The difference becomes a day-time duration that is
	 * negative when the first date is earlier, for example 2020-01-02 minus 2020-01-01 gives
	 * 86,400,000 ms, one day.
	 */
	public static Value subtractCalendars(Literal theDate1, Literal theDate2) throws IllegalArgumentException {

		try {
			XMLGregorianCalendar aFirstDate = assertCalendarLiteral(theDate1);

			XMLGregorianCalendar aSecondDate = assertCalendarLiteral(theDate2);

			long span = aFirstDate.toGregorianCalendar().getTimeInMillis() - aSecondDate.toGregorianCalendar().getTimeInMillis();

			final Duration aResultDuration = DatatypeFactory.newInstance().newDurationDayTime(span);

			return Values.literal(aResultDuration, DrasatorValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The result is typed like the first duration, whatever the second one's subtype is.
	 */
	public static Value addDurations(Literal theDuration1, Literal theDuration2) throws IllegalArgumentException {
		try {
			Duration aFirstDuration = assertDurationLiteral(theDuration1);
			Duration aSecondDuration = assertDurationLiteral(theDuration2);

			Duration aResultDuration = aFirstDuration.add(aSecondDuration);

			return Values.literal(aResultDuration, theDuration1.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Subtraction adds the negated second duration, so PT1H30M minus PT30M gives one hour.
	 */
	public static Value subtractDurations(Literal theDuration1, Literal theDuration2) throws IllegalArgumentException {
		try {
			Duration aFirstDuration = assertDurationLiteral(theDuration1);
			Duration aSecondDuration = assertDurationLiteral(theDuration2);

			Duration aResultDuration = aFirstDuration.add(aSecondDuration.negate());
			return Values.literal(aResultDuration, theDuration1.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The factor is read with decimalValue, so P1D times 2 gives two days; a factor literal that
	 * is not numeric throws and is rewrapped.
	 */
	public static Value multiplyDuration(Literal theDuration, Literal theFactor) throws IllegalArgumentException {
		try {
			Duration aDuration = assertDurationLiteral(theDuration);
			BigDecimal aFactor = theFactor.decimalValue();

			Duration aResultDuration = aDuration.multiply(aFactor);
			return Values.literal(aResultDuration, theDuration.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	public static Value divideDuration(Literal theDuration, Literal theFactor) throws IllegalArgumentException {
		try {
			Duration aDuration = assertDurationLiteral(theDuration);
			BigDecimal aFactor = theFactor.decimalValue();

			// A day-time duration is divided in milliseconds and a year-month duration in whole
			// months, each rounded half up, so P3D divided by 3 gives P1D and P1Y divided by 5
			// gives P2M. Other durations are multiplied by 1/factor rounded to DECIMAL128. A zero
			// factor throws ArithmeticException, which is rethrown as IllegalArgumentException.
			Duration aResultDuration;
			if (aDuration.getYears() == 0 && aDuration.getMonths() == 0) {
				// The whole days, hours and minutes are folded into seconds, so P1DT2H gives
				// (1*24+2)*60*60 = 93600.
				BigDecimal aSeconds = BigDecimal.valueOf(((aDuration.getDays() * 24L + aDuration.getHours()) * 60L + aDuration.getMinutes()) * 60L);
				if (aDuration.getField(DatatypeConstants.SECONDS) != null) {
					aSeconds = aSeconds.add((BigDecimal) aDuration.getField(DatatypeConstants.SECONDS));
				}
				// The signed seconds are divided to three decimals and shifted to milliseconds, so
				// PT10S / 3 gives 3.333 and then 3333 ms; longValueExact throws if the result
				// exceeds a long.
				long aMillis = aSeconds.multiply(BigDecimal.valueOf(aDuration.getSign())).divide(aFactor, 3, RoundingMode.HALF_UP).movePointRight(3).longValueExact();
				// The fields are set directly: the JDK's newDurationDayTime(long) drops whole months.
				long aAbs = Math.abs(aMillis);
				// The milliseconds are split back into fields, so 3333 gives 0 days, 0 hours, 0
				// minutes and 3.333 seconds.
				aResultDuration = mDatatypeFactory.newDuration(aMillis >= 0, null, null, BigInteger.valueOf(aAbs / 86400000L), BigInteger.valueOf(aAbs / 3600000L % 24),
				                                               BigInteger.valueOf(aAbs / 60000L % 60), BigDecimal.valueOf(aAbs % 60000L, 3));
			}
			else if (aDuration.getDays() == 0 && aDuration.getHours() == 0 && aDuration.getMinutes() == 0 && aDuration.getField(DatatypeConstants.SECONDS) == null) {
				// The signed total of months is rounded to a whole number, so P1Y6M / 4 gives 18 /
				// 4 = 4.5, which rounds to 5.
				long aMonths = BigDecimal.valueOf((aDuration.getYears() * 12L + aDuration.getMonths()) * aDuration.getSign()).divide(aFactor, 0, RoundingMode.HALF_UP).longValueExact();
				// The months are split into years and months, so 14 gives P1Y2M.
				aResultDuration = mDatatypeFactory.newDurationYearMonth(aMonths >= 0, BigInteger.valueOf(Math.abs(aMonths) / 12), BigInteger.valueOf(Math.abs(aMonths) % 12));
			}
			else {
				// Durations with both year-month and day-time fields fall back to the reciprocal,
				// which is exact only to 34 digits.
				aResultDuration = aDuration.multiply(BigDecimal.ONE.divide(aFactor, MathContext.DECIMAL128));
			}
			return Values.literal(aResultDuration, theDuration.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * A DrasatorDurationLiteral is used as it is. Otherwise the label is parsed according to its
	 * duration datatype.
	 */
	public static Duration assertDurationLiteral(Literal theLiteral) throws IllegalArgumentException {
		// A literal with no duration datatype falls past every branch to the final throw.
		URI aDatatype = theLiteral.getDatatype();
		try {
			if (theLiteral instanceof DrasatorDurationLiteral) {
				return ((DrasatorDurationLiteral)theLiteral).getDuration();
			}
			else if (DrasatorValueFactory.XSD.DURATION.equals(aDatatype)) {
				return mDatatypeFactory.newDuration(theLiteral.getLabel());
			}
			else if (DrasatorValueFactory.XSD.DURATION_DAYTIME.equals(aDatatype)) {
				// The JDK day-time parser rejects a label that has year or month fields, and the
				// year-month parser rejects day or time fields.
				return mDatatypeFactory.newDurationDayTime(theLiteral.getLabel());
			}
			else if (DrasatorValueFactory.XSD.DURATION_YEARMONTH.equals(aDatatype)) {
				return mDatatypeFactory.newDurationYearMonth(theLiteral.getLabel());
			}
		}
		catch (Exception e) {
			// Parse failures are reported by datatype local name only, and the underlying
			// exception is not kept as a cause.
			throw new IllegalArgumentException(theLiteral + " is not a valid xsd:" + aDatatype.getLocalName());
		}

		throw new IllegalArgumentException(theLiteral + " is not typed as duration");
	}

	/**
	 * Accepts a DrasatorCalendarLiteral or a literal typed xsd:date, xsd:time or xsd:dateTime.
	 * Anything else throws.
	 */
	public static XMLGregorianCalendar assertCalendarLiteral(Literal theLiteral) throws IllegalArgumentException {
		if (theLiteral instanceof DrasatorCalendarLiteral) {
			// A DrasatorCalendarLiteral gives its calendar through calendarValue, without the
			// label being parsed again.
			return theLiteral.calendarValue();
		}
		else {
			URI aDatatype = theLiteral.getDatatype();
			if (DrasatorValueFactory.XSD.DATE.equals(aDatatype) ||
			    DrasatorValueFactory.XSD.TIME.equals(aDatatype) ||
			    DrasatorValueFactory.XSD.DATETIME.equals(aDatatype)) {
				try {
					return mDatatypeFactory.newXMLGregorianCalendar(theLiteral.getLabel());
				}
				catch (Exception e) {
					throw new IllegalArgumentException(theLiteral + " is not a valid xsd:" + aDatatype.getLocalName());
				}
			}
		}

		throw new IllegalArgumentException(theLiteral + " is not typed as date/time");
	}

	/**
	 * Accepts only the two duration subtypes; a plain xsd:duration, an unparsable label or any
	 * other type gives null.
	 */
	public static Duration getDurationLiteral(Literal theLiteral) {
		URI aDatatype = theLiteral.getDatatype();
		try {
			if (DrasatorValueFactory.XSD.DURATION_YEARMONTH.equals(aDatatype)) {
				return mDatatypeFactory.newDurationYearMonth(theLiteral.getLabel());
			}
			else if (DrasatorValueFactory.XSD.DURATION_DAYTIME.equals(aDatatype)) {
				return mDatatypeFactory.newDurationDayTime(theLiteral.getLabel());
			}
		}
		catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Like assertCalendarLiteral but it never throws: an unlisted type or an unparsable label
	 * gives null.
	 */
	public static XMLGregorianCalendar getCalendarLiteral(Literal theLiteral) {
		URI aDatatype = theLiteral.getDatatype();
		if (DrasatorValueFactory.XSD.DATE.equals(aDatatype) ||
		    DrasatorValueFactory.XSD.TIME.equals(aDatatype) ||
		    DrasatorValueFactory.XSD.DATETIME.equals(aDatatype)) {
			try {
				return mDatatypeFactory.newXMLGregorianCalendar(theLiteral.getLabel());
			}
			catch (Exception e) {
				return null;
			}
		}

		return null;
	}
}
