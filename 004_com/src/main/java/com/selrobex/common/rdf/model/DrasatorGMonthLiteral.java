/*
 * Both constructors, one taking a label and one taking an XMLGregorianCalendar, delegate entirely
 * to the superclass. The class's only behavior of its own is reporting GMONTH.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:gMonth; parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorGMonthLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorGMonthLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorGMonthLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.GMONTH;
   }
}
