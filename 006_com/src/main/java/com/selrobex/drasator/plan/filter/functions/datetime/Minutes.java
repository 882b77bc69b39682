/*
 * Extracts the minute from an xsd:dateTime literal and returns it as an xsd:integer. It takes
 * exactly one argument and is named by the XPath minutes-from-dateTime term.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the <code>minutes</code> component of a given dateTime.</p>
 */
final class Minutes extends AbstractFunction {
	public Minutes() {
		super(1, XPathFunctions.ontology().minutes_from_dateTime.stringValue());
	}

	@Override
	public String toString() {
		return "MINUTES";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// 14:45:13 yields 45. The minute is read as stored, without adjusting for the timezone.
		Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

		XMLGregorianCalendar aCal = aValue.calendarValue();

		return DrasatorValueFactory.instance().createLiteral(aCal.getMinute(), XMLSchema.INTEGER);
	}
}
