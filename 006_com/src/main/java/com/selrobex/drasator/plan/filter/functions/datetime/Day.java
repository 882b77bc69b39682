/*
 * Extracts the day of month from an xsd:dateTime literal and returns it as an xsd:integer. It
 * takes exactly one argument and is named by the XPath day-from-dateTime term.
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
 * <p>Returns the day component of the specified date time value.</p>
 */
final class Day extends AbstractFunction {
    Day() {
        super(1, XPathFunctions.ontology().day_from_dateTime.stringValue());
    }

    @Override
    public String toString() {
        return "DAY";
    }

    @Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// Any other datatype is rejected here. For 2011-01-10T14:45:13 the result is 10.
		Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

		XMLGregorianCalendar aCal = aValue.calendarValue();

        return DrasatorValueFactory.instance().createLiteral(aCal.getDay(), XMLSchema.INTEGER);
    }
}
