/*
 * Casts one value to an xsd:time literal and returns ValueOrError.Error for anything it cannot
 * convert. internalEvaluate gets an XMLGregorianCalendar, either by parsing a string-typed literal
 * whose label must read as a time or by reading the calendar of a time, dateTime or dateTimeStamp
 * literal. It then builds a new calendar that keeps only the hour, minute, second, millisecond and
 * timezone.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class XsdTimeCast extends AbstractFunction implements CastFunction {

    /**
     * Passes the arity of one argument and the XSD time IRI to the base class.
     */
    public XsdTimeCast() {
        super(1, "http://www.w3.org/2001/XMLSchema#time");
    }

    /**
     * Only copy() calls this, and the base copy constructor carries the source's state over.
     */
    private XsdTimeCast(final XsdTimeCast theSource) {
        super(theSource);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        Value aValue = theArgs[0];
        if (aValue == null) {
            return ValueOrError.Error;
        } else {
            // Error stays the result for non-literals and for calendars that are neither a
            // dateTime nor a time.
            ValueOrError aResultValue = ValueOrError.Error;

            if (aValue instanceof Literal) {
                final Literal aLiteral = (Literal) aValue;
                final XMLGregorianCalendar aSourceCal;
                final Datatype aDatatype = aLiteral.datatype();
                try {
                    // A string label must parse as a plain time, so the string
                    // "2020-05-17T10:30:00" is rejected here even though a typed dateTime literal
                    // is accepted below.
                    if (EvalUtil.isStringDatatype(aDatatype)) {
                        aSourceCal = XMLDatatypes.parseCalendar(aLiteral.label());
                        if (!aSourceCal.getXMLSchemaType().getLocalPart().equals("time")) {
                            return ValueOrError.Error;
                        }
                    } else if (aDatatype == Datatype.TIME ||
                            aDatatype == Datatype.DATETIME ||
                            aDatatype == Datatype.DATETIMESTAMP) {
                        aSourceCal = Literal.calendarValue(aLiteral);
                    } else {
                        return ValueOrError.Error;
                    }
                }
                catch (IllegalArgumentException ex) {
                    return ValueOrError.Error;
                }

                // The cast rules state that we should preserve the time and timezone values.
                // For xsd:dateTime we must also ignore the date component.

                QName qname = aSourceCal.getXMLSchemaType();
                if (DatatypeConstants.DATETIME.equals(qname) ||
                        DatatypeConstants.TIME.equals(qname)) {
                    // The date fields are set to FIELD_UNDEFINED so that only the time remains.
                    // For example, 2020-05-17T10:30:15.250Z gives hour 10, minute 30, second 15,
                    // millisecond 250 and timezone 0, which is 10:30:15.250Z.
                    XMLGregorianCalendar aTargetCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(
                            DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
                            aSourceCal.getHour(), aSourceCal.getMinute(), aSourceCal.getSecond(), aSourceCal.getMillisecond(),
                            aSourceCal.getTimezone());

                    aResultValue = ValueOrError.General.of(Values.literal(aTargetCal, Datatype.TIME));
                }
            }

            return aResultValue;
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public XsdTimeCast copy() {
        return new XsdTimeCast(this);
    }
}
