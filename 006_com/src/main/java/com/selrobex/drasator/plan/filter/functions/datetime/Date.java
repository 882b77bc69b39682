package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Implementation of the SWRLB date function</p>
 *
 */
public final class Date extends AbstractFunction {
	public Date() {
		// Takes year, month and day as xsd:integer, plus an optional time zone id as a fourth
		// string argument.
		super(Range.closed(3, 4), SWRLB.ontology().term("date").stringValue());
	}

	/**
	 * Builds a date from year, month, day and an optional time zone id.
	 *
	 * @param theArgs the function arguments
	 * @return the computed value
	 * @throws FunctionEvaluationException
	 * 		if there is a problem evaluating the function
	 */
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aYear = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
		final Literal aMonth = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
		final Literal aDay = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
		final Literal aTZ = theArgs.length == 4 ? assertStringLiteral(theArgs[3]) : null;

		final XMLGregorianCalendar date = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
		// The year goes in as a BigInteger, so it is not limited to the int range.
		date.setYear(aYear.integerValue());
		date.setMonth(aMonth.intValue());
		date.setDay(aDay.intValue());
		if (aTZ != null) {
			// The raw offset ignores daylight saving. A raw offset of 19800000 ms gives 330
			// minutes. An unknown id resolves to GMT, which gives 0.
			date.setTimezone((int)TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZ.stringValue()).getRawOffset()));
		}

		return Values.literal(date);
	}
}
