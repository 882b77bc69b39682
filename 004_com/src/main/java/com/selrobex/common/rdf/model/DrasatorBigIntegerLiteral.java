/*
 * Wraps an arbitrary-precision xsd:integer, keeping the BigInteger next to the label held by
 * AbstractDrasatorLiteral and deriving every numeric view from it when asked. One constructor
 * prints the label from the value, and the other parses the value from the label it is given.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

/**
 * Literal for xsd:integer values backed by a {@link BigInteger}.
 */
final class DrasatorBigIntegerLiteral extends AbstractDrasatorLiteral
                                     implements DrasatorBuiltInLiteral {

   private final BigInteger mInteger;

   DrasatorBigIntegerLiteral(final BigInteger theInteger) {
      // The label is printed from the value, so the two always agree.
      super(DatatypeConverter.printInteger(theInteger));
      mInteger = theInteger;
   }

   DrasatorBigIntegerLiteral(final String theLabel) {
      super(theLabel);
      // The caller's label is passed on as given, and the value is parsed from it; a label that is
      // not an integer makes the parse throw, so no literal is built.
      mInteger = DatatypeConverter.parseInteger(theLabel);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.INTEGER;
   }

   @Override
   public byte byteValue() {
      // Narrowing keeps only the low-order bits, so 257 gives byte 1.
      return mInteger.byteValue();
   }

   @Override
   public short shortValue() {
      return mInteger.shortValue();
   }

   @Override
   public int intValue() {
      return mInteger.intValue();
   }

   @Override
   public long longValue() {
      return mInteger.longValue();
   }

   @Override
   public BigDecimal decimalValue() {
      return new BigDecimal(mInteger);
   }

   @Override
   public float floatValue() {
      return mInteger.floatValue();
   }

   @Override
   public double doubleValue() {
      return mInteger.doubleValue();
   }

   @Override
   public boolean booleanValue() {
      // Truncates to int, then compares with 1, so 1 gives true while 0 and 2 both give false.
      return mInteger.intValue() == 1;
   }
}
