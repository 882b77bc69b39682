/*
 * Accepts a label or an XMLGregorianCalendar and hands either straight to
 * AbstractDrasatorCalendarLiteral; the class's only behavior of its own is reporting the GYEAR
 * constant.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:gYear; parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorGYearLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorGYearLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorGYearLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.GYEAR;
   }
}
