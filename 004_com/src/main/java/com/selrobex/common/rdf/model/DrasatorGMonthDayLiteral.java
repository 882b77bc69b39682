/*
 * Builds from either a label or an XMLGregorianCalendar, passing both straight to
 * AbstractDrasatorCalendarLiteral; the class's own behavior is only reporting GMONTHDAY as its
 * datatype.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:gMonthDay; parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorGMonthDayLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorGMonthDayLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorGMonthDayLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.GMONTHDAY;
   }
}
