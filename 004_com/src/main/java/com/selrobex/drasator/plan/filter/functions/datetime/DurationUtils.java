package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.openrdf.model.Literal;

/**
 * Utility methods for working with duration literals.
 * 
 */
final class DurationUtils {

	/**
	 * Created once at class load and shared by every call.
	 */
	private static final DatatypeFactory mDatatypeFactory;

	// Initialize the datatype factory
	static {
		try {
			mDatatypeFactory = DatatypeFactory.newInstance();
		}
		catch (final DatatypeConfigurationException e) {
			// A factory configuration failure makes class initialization fail, so no method here
			// can be used.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Private constructor.
	 */
	private DurationUtils() {

	}

	/**
	 * Verify that the specified literal is an xsd:duration and, if so, return it.
	 * 
	 * @param theLiteral
	 *            the literal to be checked
	 * @return the validated {@link Duration} literal
	 * @throws FunctionEvaluationException
	 *             if the specified literal is not of the specified datatype
	 */
	public static Duration assertDurationLiteral(final Literal theLiteral, final QName theDatatype) throws FunctionEvaluationException {
		try {
			final Duration aDuration = mDatatypeFactory.newDuration(theLiteral.getLabel());
			// Accepted only when the fields present in the lexical form fit the requested
			// type. The literal's own datatype is never consulted.
			if (!isDurationOfType(aDuration, theDatatype)) {
				throw new FunctionEvaluationException(theLiteral + " is not of type " + theDatatype);
			}
			return aDuration;
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException(theLiteral + " cannot be parsed as " + theDatatype);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(theLiteral + " is not a valid " + theDatatype);
		}
	}

	private static boolean isDurationOfType(final Duration theDuration, final QName theDatatype) {
		if (DatatypeConstants.DURATION.equals(theDatatype)) {
			return true;
		}
		final boolean aHasYearMonth = theDuration.isSet(DatatypeConstants.YEARS) || theDuration.isSet(DatatypeConstants.MONTHS);
		final boolean aHasDayTime = theDuration.isSet(DatatypeConstants.DAYS) || theDuration.isSet(DatatypeConstants.HOURS)
			|| theDuration.isSet(DatatypeConstants.MINUTES) || theDuration.isSet(DatatypeConstants.SECONDS);
		if (DatatypeConstants.DURATION_DAYTIME.equals(theDatatype)) {
			return !aHasYearMonth;
		}
		if (DatatypeConstants.DURATION_YEARMONTH.equals(theDatatype)) {
			return !aHasDayTime;
		}
		return false;
	}

	/**
	 * Verify that the specified literal is an xsd:datetime, xsd:date or xsd:time and, if so, return it.
	 * 
	 * @param theLiteral
	 *            the literal to be checked
	 * @return the validated {@link XMLGregorianCalendar} literal
	 * @throws FunctionEvaluationException
	 *             if the specified literal is not of the specified datatype
	 */
	public static XMLGregorianCalendar assertDateTimeLiteral(final Literal theLiteral, final QName theDatatype) throws FunctionEvaluationException {
		try {
			// Same checks as for durations. The type follows from which fields the label sets,
			// e.g. a date-only label gives a date type.
			final XMLGregorianCalendar aDateTime = mDatatypeFactory.newXMLGregorianCalendar(theLiteral.getLabel());
			if (aDateTime.getXMLSchemaType() != theDatatype) {
				throw new FunctionEvaluationException(theLiteral + " is not of type " + theDatatype);
			}
			return aDateTime;
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException(theLiteral + " cannot be parsed as " + theDatatype);
		}
		catch (IllegalStateException e) {
			throw new FunctionEvaluationException(theLiteral + " is not a valid " + theDatatype);
		}
	}

}
