/*
 * Formats the timezone of an xsd:dateTime literal as a plain string. A zero offset gives Z, any
 * other offset gives signed hh:mm text, and a calendar without a timezone gives an empty string.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Returns timezone parameter, as <code>xsd:string</code>
 * </p>
 *
 *
 */
final class TZ extends AbstractFunction {
    public TZ() {
        super(1, "TZ");
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

        Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

        XMLGregorianCalendar aCal = aValue.calendarValue();

        final StringBuilder aResult = new StringBuilder();

        // The offset is in minutes, or FIELD_UNDEFINED when the value carries no zone.
        int tz = aCal.getTimezone();

        if (tz != DatatypeConstants.FIELD_UNDEFINED) {
            if (tz == 0) {
                aResult.append("Z");
            }
            else {
                if (tz < 0) {
                    aResult.append("-");
                    // The sign is written once and the magnitude is made positive, so the hour and
                    // minute parts below are never negative.
                    tz *= -1;
                }
                else {
                    aResult.append("+");
                }

                // For example, -330 becomes 330, which splits into 5 hours and 30 minutes and is
                // written as -05:30.
                final int tzh = tz / 60;
                final int tzm = tz - (tzh * 60);
                // Padding keeps two digits, e.g. 5 becomes 05.
                if (tzh < 10) {
                    aResult.append("0");
                }
                aResult.append(tzh).append(":");
                if (tzm < 10) {
                    aResult.append("0");
                }
                aResult.append(tzm);
            }
        }

        // Without a timezone the builder stays empty, so an empty string literal is returned
        // rather than an exception.
        return DrasatorValueFactory.instance().createLiteral(aResult.toString());
    }
}
