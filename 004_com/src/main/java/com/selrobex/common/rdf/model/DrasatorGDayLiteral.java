/*
 * Either a label or an XMLGregorianCalendar can seed this literal. Both constructors pass straight
 * to the superclass, and the class's only behavior of its own is reporting GDAY.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Literal for xsd:gDay; parsing and calendar handling are in AbstractDrasatorCalendarLiteral.
 */
final class DrasatorGDayLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorGDayLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorGDayLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.GDAY;
   }
}
