/*
 * A calendar literal whose Datatype constant is supplied by the caller and stored, rather than
 * fixed per class. Parsing and calendar storage come from AbstractDrasatorCalendarLiteral.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import javax.xml.datatype.XMLGregorianCalendar;

final class DrasatorOtherCalendarLiteral extends AbstractDrasatorCalendarLiteral {

   private final Datatype mDatatype;

   DrasatorOtherCalendarLiteral(final String theLabel, final Datatype theDatatype) {
      super(theLabel);
      mDatatype = theDatatype;
   }

   DrasatorOtherCalendarLiteral(final XMLGregorianCalendar theValue, final Datatype theDatatype) {
      super(theValue);
     mDatatype = theDatatype; 
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return mDatatype;
   }
}
