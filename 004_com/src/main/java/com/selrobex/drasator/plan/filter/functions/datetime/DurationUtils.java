package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import javax.xml.datatype.DatatypeConfigurationException;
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
			// Accepted only when the schema type derived from the lexical form is the requested
			// one. The literal's own datatype is never consulted.
			if (aDuration.getXMLSchemaType() != theDatatype) {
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
