/*
 * An xsd:time literal, built either from a label or from an XMLGregorianCalendar, both handed to
 * the calendar base class; only the reported datatype, TIME, is set here.
 */
package com.selrobex.common.rdf.model;

import javax.xml.datatype.XMLGregorianCalendar;

final class DrasatorTimeLiteral extends AbstractDrasatorCalendarLiteral {
    DrasatorTimeLiteral(String theLabel) {
        super(theLabel);
    }

    DrasatorTimeLiteral(XMLGregorianCalendar theValue) {
        super(theValue);
    }

    @Override
    public DrasatorValueFactory.Datatype getBuiltInDatatype() {
        return DrasatorValueFactory.Datatype.TIME;
    }
}
