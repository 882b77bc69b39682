/*
 * Extracts the year of an xsd:dateTime literal as an xsd:integer. The function is registered under
 * the XPath year-from-dateTime term and uses YEAR as its display name.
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
 * <p>
 * Returns year parameter, as <code>xsd:integer</code>.
 * </p>
 * 
 * 
 */
final class Year extends AbstractFunction {
    public Year() {
        super(1, XPathFunctions.ontology().year_from_dateTime.stringValue());
    }

    @Override
    public String toString() {
        return "YEAR";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

        // The single argument passes through assertTypedLiteral with xsd:dateTime before its
        // calendar is read.
        Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

        XMLGregorianCalendar aCal = aValue.calendarValue();

        // getYear returns FIELD_UNDEFINED when the calendar has no year, and that int would be
        // emitted unchanged as the integer literal.
        return DrasatorValueFactory.instance().createLiteral(aCal.getYear(), XMLSchema.INTEGER);
    }
}
