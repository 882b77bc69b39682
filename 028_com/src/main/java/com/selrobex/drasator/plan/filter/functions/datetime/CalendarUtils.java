/*
 * Performs date, time and duration arithmetic on RDF literals. Each arithmetic method turns its
 * operands into javax.xml.datatype values through assertCalendarLiteral or assertDurationLiteral,
 * applies the XMLGregorianCalendar or Duration operation, and wraps the result back into a literal
 * with Values.literal. Any failure inside an arithmetic method, including a bad label or datatype,
 * is rethrown as an IllegalArgumentException that wraps the cause. getDurationLiteral and
 * getCalendarLiteral parse by datatype alone and return null instead of throwing. Label parsing
 * shares the one DatatypeFactory held by the value factory.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorCalendarLiteral;
import com.selrobex.common.rdf.model.DrasatorDurationLiteral;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Provides methods for working with calendar literals (date/time,  date, time)
 * in addition to {@code xsd:duration} literals in expressions that
 * involve date/time operations.</p>
 *
 */
public final class CalendarUtils {

	private static final DatatypeFactory mDatatypeFactory = DrasatorValueFactory.instance().getDatatypeFactory();

	private CalendarUtils() {
		// Throwing here blocks instantiation even through reflection, keeping the class a static
		// holder.
		throw new AssertionError();
	}

	// add a duration to a date, time or date/time
	public static Value addDurationToCalendar(Literal theDate, Literal theDuration) throws IllegalArgumentException {
		try {
			XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);
			Duration aDuration = assertDurationLiteral(theDuration);
			// add changes aResult in place; the result keeps the input's datatype, so an xsd:date
			// stays typed xsd:date.
			aResult.add(aDuration);
			return Values.literal(aResult, theDate.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// subtract a duration from a date, time or date/time
	public static Value subtractDurationFromCalendar(Literal theDate, Literal theDuration) throws IllegalArgumentException {
		try {
			XMLGregorianCalendar aResult = assertCalendarLiteral(theDate);
			Duration aDuration = assertDurationLiteral(theDuration);
			// Subtraction is addition of the negated duration, so 2020-03-01 minus P1D rolls back
			// across the month to 2020-02-29.
			aResult.add(aDuration.negate());
			return Values.literal(aResult, theDate.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// subtract two dates or date/times
	public static Value subtractCalendars(final Literal theDate1, final Literal theDate2) throws IllegalArgumentException {
		try {
			XMLGregorianCalendar aFirstDate = assertCalendarLiteral(theDate1);
			XMLGregorianCalendar aSecondDate = assertCalendarLiteral(theDate2);
			// Both calendars become instants in milliseconds and are subtracted; 2020-01-02 minus
			// 2020-01-01 gives 86400000, a one-day duration, and a first date earlier than the
			// second gives a negative duration.
			long span = aFirstDate.toGregorianCalendar().getTimeInMillis()
					    - aSecondDate.toGregorianCalendar().getTimeInMillis();
			Duration aResultDuration = DatatypeFactory.newInstance().newDurationDayTime(span);

			// The result is always typed as a day/time duration, whatever the operands' datatypes.
			return Values.literal(aResultDuration, DrasatorValueFactory.XSD.DURATION_DAYTIME);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// add two durations
	public static Value addDurations(final Literal theDuration1, final Literal theDuration2) throws IllegalArgumentException {
		try {
			Duration aFirstDuration = assertDurationLiteral(theDuration1);
			Duration aSecondDuration = assertDurationLiteral(theDuration2);
			Duration aResultDuration = aFirstDuration.add(aSecondDuration);

			// The sum takes the first operand's datatype.
			return Values.literal(aResultDuration, theDuration1.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// subtract two durations
	public static Value subtractDurations(final Literal theDuration1, final Literal theDuration2) throws IllegalArgumentException {
		try {
			Duration aFirstDuration = assertDurationLiteral(theDuration1);
			Duration aSecondDuration = assertDurationLiteral(theDuration2);
			// Subtraction is addition of the negation, so PT3H minus PT1H gives PT2H.
			Duration aResultDuration = aFirstDuration.add(aSecondDuration.negate());

			return Values.literal(aResultDuration, theDuration1.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// multiply a duration by a factor
	public static Value multiplyDuration(Literal theDuration, Literal theFactor) throws IllegalArgumentException {
		try {
			Duration aDuration = assertDurationLiteral(theDuration);
			// A factor without a decimal value throws, which the catch reports as
			// IllegalArgumentException.
			BigDecimal aFactor = theFactor.decimalValue();
			Duration aResultDuration = aDuration.multiply(aFactor);

			return Values.literal(aResultDuration, theDuration.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	// divide a duration by a factor
	public static Value divideDuration(Literal theDuration, Literal theFactor) throws IllegalArgumentException {
		try {
			Duration aDuration = assertDurationLiteral(theDuration);
			BigDecimal aFactor = theFactor.decimalValue();
			// Division multiplies by the reciprocal: a factor of 4 gives 0.25, so PT2H becomes
			// thirty minutes. BigDecimal.divide throws ArithmeticException for zero, or when the
			// quotient has no terminating expansion such as 1/3. Both cases end as
			// IllegalArgumentException.
			Duration aResultDuration = aDuration.multiply(BigDecimal.ONE.divide(aFactor));

			return Values.literal(aResultDuration, theDuration.getDatatype());
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the stored Duration of a DrasatorDurationLiteral. Otherwise it parses the label with
	 * the parser for its datatype: general, day/time or year/month duration. A parse failure
	 * reports the datatype's local name, and any other datatype throws "not typed as duration".
	 */
	public static Duration assertDurationLiteral(final Literal theLiteral) throws IllegalArgumentException {
		URI aDatatype = theLiteral.getDatatype();
		try {

			if (theLiteral instanceof DrasatorDurationLiteral) {
				return ((DrasatorDurationLiteral)theLiteral).getDuration();
			}
			else if (DrasatorValueFactory.XSD.DURATION.equals(aDatatype)) {
				return mDatatypeFactory.newDuration(theLiteral.getLabel());
			}
			else if (DrasatorValueFactory.XSD.DURATION_DAYTIME.equals(aDatatype)) {
				return mDatatypeFactory.newDurationDayTime(theLiteral.getLabel());
			}
			else if (DrasatorValueFactory.XSD.DURATION_YEARMONTH.equals(aDatatype)) {
				return mDatatypeFactory.newDurationYearMonth(theLiteral.getLabel());
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException(theLiteral + " is not a valid xsd:" + aDatatype.getLocalName());
		}
		// not a known duration datatype
		throw new IllegalArgumentException(theLiteral + " is not typed as duration");
	}

	/**
	 * Returns the calendar of a DrasatorCalendarLiteral as is. Other literals are accepted only
	 * when typed xsd:date, xsd:time or xsd:dateTime, and their labels are parsed. An unparsable
	 * label, or any other datatype, throws IllegalArgumentException.
	 */
	public static XMLGregorianCalendar assertCalendarLiteral(final Literal theLiteral) throws IllegalArgumentException {

		if (theLiteral instanceof DrasatorCalendarLiteral) {
			return theLiteral.calendarValue();
		}

		URI aDatatype = theLiteral.getDatatype();

		if (DrasatorValueFactory.XSD.DATE.equals(aDatatype) || DrasatorValueFactory.XSD.TIME.equals(aDatatype) || DrasatorValueFactory.XSD.DATETIME.equals(aDatatype)) {
			try {
				return mDatatypeFactory.newXMLGregorianCalendar(theLiteral.getLabel());
			}
			catch (Exception e) {
				throw new IllegalArgumentException(theLiteral + " is not a valid xsd:" + aDatatype.getLocalName());
			}
		}
		else {
			throw new IllegalArgumentException(theLiteral + " is not typed as date/time");
		}
	}

	/**
	 * Lenient counterpart of assertDurationLiteral that returns null instead of throwing. It
	 * ignores DrasatorDurationLiteral instances and plain xsd:duration, recognising only the
	 * day/time and year/month types.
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
			else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lenient counterpart of assertCalendarLiteral that returns null for another datatype or an
	 * unparsable label. It always parses the label, even for a DrasatorCalendarLiteral.
	 */
	public static XMLGregorianCalendar getCalendarLiteral(Literal theLiteral) {
		URI aDatatype = theLiteral.getDatatype();

		if (DrasatorValueFactory.XSD.DATE.equals(aDatatype) || DrasatorValueFactory.XSD.TIME.equals(aDatatype) || DrasatorValueFactory.XSD.DATETIME.equals(aDatatype)) {
			try {
				return mDatatypeFactory.newXMLGregorianCalendar(theLiteral.getLabel());
			}
			catch (Exception e) {
				return null;
			}
		}
		else {
			return null;
		}
	}
}
