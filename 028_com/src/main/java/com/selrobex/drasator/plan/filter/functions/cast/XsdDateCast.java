/*
 * Casts one value to an xsd:date literal and returns ValueOrError.Error for anything it cannot
 * convert. internalEvaluate first gets an XMLGregorianCalendar, either by parsing the label of a
 * string-typed literal or by reading the calendar of a date, dateTime or dateTimeStamp literal. It
 * then builds a new calendar that keeps only the year, month, day and timezone.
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

public class XsdDateCast extends AbstractFunction implements CastFunction {

    /**
     * Passes the arity of one argument and the XSD date IRI to the base class.
     */
    public XsdDateCast() {
        super(1, "http://www.w3.org/2001/XMLSchema#date");
    }

    /**
     * Only copy() calls this, and the base copy constructor carries the source's state over.
     */
    private XsdDateCast(final XsdDateCast theSource) {
        super(theSource);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        Value aValue = theArgs[0];
        // A missing (null) argument gives an error result instead of an exception.
        if (aValue == null) {
            return ValueOrError.Error;
        } else {
            // Error stays the result when the value is not a literal or its schema type is none of
            // the kinds accepted below.
            ValueOrError aResultValue = ValueOrError.Error;

            if (aValue instanceof Literal) {
                final Literal aLiteral = (Literal) aValue;
                final XMLGregorianCalendar aSourceCal;
                final Datatype aDatatype = aLiteral.datatype();
                try {
                    // A string label must parse as a plain date, so the string
                    // "2020-05-17T10:30:00" is refused here even though a typed dateTime literal
                    // is accepted in the next branch.
                    if (EvalUtil.isStringDatatype(aDatatype)) {
                        aSourceCal = XMLDatatypes.parseCalendar(aLiteral.label());
                        if (!aSourceCal.getXMLSchemaType().getLocalPart().equals("date")) {
                            return ValueOrError.Error;
                        }
                    } else if (aDatatype == Datatype.DATE ||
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

                // The cast rules state that we should preserve the year, month, day and timezone values.
                // For xsd:dateTime we must also ignore the time component.

                QName qname = aSourceCal.getXMLSchemaType();
                if (DatatypeConstants.DATETIME.equals(qname) ||
                        DatatypeConstants.DATE.equals(qname) ||
                        DatatypeConstants.GYEAR.equals(qname) ||
                        DatatypeConstants.GYEARMONTH.equals(qname)) {
                    // The time fields are set to FIELD_UNDEFINED so the result is a date only. For
                    // example, 2020-05-17T10:30:00+02:00 keeps year 2020, month 5, day 17 and a
                    // timezone of 120 minutes, which gives 2020-05-17+02:00.
                    XMLGregorianCalendar aTargetCal = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(
                            aSourceCal.getYear(), aSourceCal.getMonth(), aSourceCal.getDay(),
                            DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
                            DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
                            aSourceCal.getTimezone());

                    aResultValue = ValueOrError.General.of(Values.literal(aTargetCal, Datatype.DATE));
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
    public XsdDateCast copy() {
        return new XsdDateCast(this);
    }
}
