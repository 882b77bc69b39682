/*
 * Represents duration-style literals whose exact Datatype is passed in, keeping a
 * javax.xml.datatype.Duration next to the label. The value comes either from parsing the label
 * with the DatatypeFactory of the DrasatorValueFactory singleton, or from an existing Duration
 * whose toString becomes the label. Numeric accessors throw NumberFormatException, and
 * booleanValue throws IllegalArgumentException.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;

import javax.xml.datatype.Duration;

/**
 * Representation of a <tt>xsd:duration</tt> related literal.
 */
public final class DrasatorDurationLiteral extends GeneralDrasatorBuiltInLiteral {

   private final Duration mDuration;

   DrasatorDurationLiteral(final String theLabel, final Datatype theDatatype) {
      super(theLabel, theDatatype);
      // newDuration throws IllegalArgumentException on an invalid lexical duration, so no literal
      // is built.
      mDuration = DrasatorValueFactory.instance().getDatatypeFactory().newDuration(theLabel);
   }

   DrasatorDurationLiteral(final Duration theDuration, final Datatype theDatatype) {
      super(theDuration.toString(), theDatatype);
      mDuration = theDuration;
   }

   /**
    * Return the underlying {@link Duration} object backing this literal.
    * 
    * @return the underlying duration
    */
   public Duration getDuration() {
      return mDuration;
   }

   @Override
   public byte byteValue() {
      // NumberFormatException extends IllegalArgumentException, so equals methods that catch the
      // latter, as in DrasatorDoubleLiteral, treat a duration as unequal.
      throw new NumberFormatException();
   }

   @Override
   public short shortValue() {
      throw new NumberFormatException();
   }

   @Override
   public int intValue() {
      throw new NumberFormatException();
   }

   @Override
   public long longValue() {
      throw new NumberFormatException();
   }

   @Override
   public BigDecimal decimalValue() {
      throw new NumberFormatException();
   }

   @Override
   public float floatValue() {
      throw new NumberFormatException();
   }

   @Override
   public double doubleValue() {
      throw new NumberFormatException();
   }

   @Override
   public boolean booleanValue() {
      throw new IllegalArgumentException();
   }
}
