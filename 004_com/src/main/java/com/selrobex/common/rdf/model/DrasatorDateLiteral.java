package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:date; label parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorDateLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorDateLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorDateLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.DATE;
   }
}
