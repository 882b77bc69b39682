/*
 * Tags an xsd:dateTime literal: label parsing and calendar handling come from
 * AbstractDrasatorCalendarLiteral, and this class only supplies the DATETIME constant.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Representation of an xsd:dateTime literal.
 */
final class DrasatorDateTimeLiteral extends AbstractDrasatorCalendarLiteral {

   DrasatorDateTimeLiteral(final String theLabel) {
      super(theLabel);
   }

   DrasatorDateTimeLiteral(final XMLGregorianCalendar theValue) {
      super(theValue);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.DATETIME;
   }
}
