/*
 * Constructed from a label or an XMLGregorianCalendar, both forwarded unchanged to
 * AbstractDrasatorCalendarLiteral. The class's only behavior of its own is reporting the
 * GYEARMONTH datatype constant.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:gYearMonth; parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorGYearMonthLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorGYearMonthLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorGYearMonthLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.GYEARMONTH;
   }
}
