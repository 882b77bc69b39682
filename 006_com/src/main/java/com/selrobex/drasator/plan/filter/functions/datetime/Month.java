/*
 * Extracts the month from an xsd:dateTime literal and returns it as an xsd:integer. It takes
 * exactly one argument and is named by the XPath month-from-dateTime term.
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
 * <p>Returns the month component of the specified date time value.</p>
 */
final class Month extends AbstractFunction {

    Month() {
        super(1, XPathFunctions.ontology().month_from_dateTime.stringValue());
    }

    @Override
    public String toString() {
        return "MONTH";
    }

    @Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// XMLGregorianCalendar months run from 1 to 12, so January gives 1, whereas
		// java.util.Calendar.MONTH starts at 0.
		Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

		XMLGregorianCalendar aCal = aValue.calendarValue();

        return DrasatorValueFactory.instance().createLiteral(aCal.getMonth(), XMLSchema.INTEGER);
    }
}
