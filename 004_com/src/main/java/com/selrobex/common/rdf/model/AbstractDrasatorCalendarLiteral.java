/*
 * Calendar literals keep the label and the parsed XMLGregorianCalendar side by side. One
 * constructor parses a label with the shared datatype factory; the other prints a calendar to its
 * XML form. Either way, label and value stay in step. The numeric and boolean accessors throw
 * rather than parse. Equality and hashing go by the calendar, not the label, so two labels for the
 * same moment can match.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;

/**
 * Base of the calendar literals (xsd:date, xsd:dateTime, xsd:time and the g* types). The label is
 * parsed when the literal is made; an invalid label throws {@link IllegalArgumentException}. Two
 * calendar literals are equal when their datatypes are equal and their calendars compare equal.
 */
abstract class AbstractDrasatorCalendarLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private static final long serialVersionUID = -4121541385307153968L;

   private final XMLGregorianCalendar mCalendar;

   AbstractDrasatorCalendarLiteral(final String theLabel) {
      super(theLabel);
      // Parsing here makes an invalid label fail when the literal is made, not on first use.
      mCalendar = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar(theLabel);
   }

   AbstractDrasatorCalendarLiteral(final XMLGregorianCalendar theCalendar) {
      // The label is the calendar's toXMLFormat output, so it always matches the stored value.
      super(theCalendar.toXMLFormat());
      mCalendar = theCalendar;
   }

   @Override
   public XMLGregorianCalendar calendarValue() {
      // a copy, so callers can't change this literal's value
      return (XMLGregorianCalendar) mCalendar.clone();
   }

   @Override
   public byte byteValue() {
      // Each numeric accessor throws NumberFormatException. Without these overrides, the base
      // class would try to parse the label as a number.
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public short shortValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public int intValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public long longValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public BigInteger integerValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public BigDecimal decimalValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public float floatValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public double doubleValue() {
      throw new NumberFormatException("Not a number: " + getLabel());
   }

   @Override
   public boolean booleanValue() {
      // Boolean access throws IllegalArgumentException rather than NumberFormatException.
      throw new IllegalArgumentException("Not a boolean: " + getLabel());
   }

   @Override
   public int hashCode() {
      // The calendar's hash is consistent with calendars that compare equal, which is what equals
      // tests.
      return mCalendar.hashCode();
   }

   @Override
   public boolean equals(final Object theObj) {
      if (theObj == this) {
         return true;
      }
      if (theObj instanceof Literal) {
         final Literal aLiteral = (Literal) theObj;
         try {
            // Any Literal can be compared, not only Drasator ones. If the other literal's
            // calendarValue throws IllegalArgumentException because its label isn't a calendar,
            // the catch turns that into false. A compare result of INDETERMINATE also counts as
            // unequal.
            return BuiltInLiteralUtils.datatypesEqual(this, aLiteral)
                   && mCalendar.compare(aLiteral.calendarValue()) == DatatypeConstants.EQUAL;
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }
}
