/*
 * Returns the timezone offset of an xsd:dateTime literal as an xsd:dayTimeDuration, and throws
 * FunctionEvaluationException when the calendar has no timezone. The offset in minutes is split
 * into hours and minutes, and zero-valued parts are passed as null so the duration leaves them
 * out.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Returns timezone parameter, as <code>xsd:dayTimeDuration</code>.
 * </p>
 * 
 * 
 */
final class Timezone extends AbstractFunction {
	public Timezone() {
		super(1, XPathFunctions.ontology().timezone_from_dateTime.stringValue());
	}

	@Override
	public String toString() {
		return "TIMEZONE";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

		Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

		XMLGregorianCalendar aCal = aValue.calendarValue();

		final int aTimezoneOffset = aCal.getTimezone();

		if (DatatypeConstants.FIELD_UNDEFINED != aTimezoneOffset) {
			// The magnitude is used for the split; the sign goes separately as the duration's
			// isPositive flag.
			final int aTotalMinutes = Math.abs(aTimezoneOffset);
			// Below 60 minutes no hour part is set; otherwise, for example, 330 gives 5 hours.
			final BigInteger aHours = aTotalMinutes < 60 ? null : BigInteger.valueOf(aTotalMinutes / 60);
			// For 330 the remainder is 330 minus 300, which is 30 minutes.
			final int minAsInt = aTotalMinutes - (aHours == null ? 0 : aHours.intValue()) * 60;
			// Whole-hour offsets such as 60 or 120 get a null minute part.
			final BigInteger aMinutes = minAsInt == 0 ? null : BigInteger.valueOf(minAsInt);
			// A zero offset has neither hours nor minutes, so an explicit zero seconds gives the
			// duration at least one field.
			final BigInteger aSeconds = aTimezoneOffset == 0 ? BigInteger.ZERO : null;
			final BigInteger aDays = null;

			final Duration aDuration = DrasatorValueFactory.instance()
					.getDatatypeFactory()
					.newDurationDayTime(aTimezoneOffset > 0, aDays, aHours, aMinutes, aSeconds);
			// The Duration's string form is wrapped as a literal typed xsd:dayTimeDuration.
			return DrasatorValueFactory.instance().createLiteral(aDuration.toString(),
			                                                                  XMLSchema.DAYTIMEDURATION);
		}
		else {
			throw new FunctionEvaluationException("Timezone is undefined or cannot be determined.");
		}
	}
}
