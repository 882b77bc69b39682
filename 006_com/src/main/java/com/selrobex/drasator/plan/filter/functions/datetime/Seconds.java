/*
 * Extracts the seconds of an xsd:dateTime literal as a decimal that keeps any fractional part. The
 * single argument is checked as a typed xsd:dateTime literal before its calendar is read.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Returns the number of seconds in the <code>xsd:dateTime</code> parameter.
 * </p>
 * 
 * 
 */
final class Seconds extends AbstractFunction {
    public Seconds() {
        // Exactly one argument, registered under the XPath seconds-from-dateTime term, while
        // toString reports a short display name.
        super(1, XPathFunctions.ontology().seconds_from_dateTime.stringValue());
    }

    @Override
    public String toString() {
        return "SECONDS";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

        Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

        XMLGregorianCalendar aCal = aValue.calendarValue();

        // A calendar without a fractional second returns null here, so zero is used to keep the
        // addition below from failing.
        BigDecimal aFractionalSecond = aCal.getFractionalSecond() != null ? aCal.getFractionalSecond() : BigDecimal.ZERO;

        // Whole and fractional seconds are summed, e.g. second 45 with fraction 0.250 gives
        // 45.250.
        return DrasatorValueFactory.instance().createLiteral(aFractionalSecond.add(new BigDecimal(aCal.getSecond())));
    }

}
