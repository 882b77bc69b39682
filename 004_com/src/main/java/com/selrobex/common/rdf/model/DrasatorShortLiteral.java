/*
 * Stores an xsd:short as a primitive short next to its label. The widening accessors are exact,
 * byteValue narrows, and booleanValue is true only for 1.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

/**
 * Drasator literal for short values.
 */
final class DrasatorShortLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private final short mShort;

   DrasatorShortLiteral(final short theShort) {
      // The label is printed from the value, so both agree; the string constructor keeps the
      // caller's label and parses the value from it.
      super(DatatypeConverter.printShort(theShort));
      mShort = theShort;
   }

   DrasatorShortLiteral(final String theLabel) {
      super(theLabel);
      mShort = DatatypeConverter.parseShort(theLabel);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.SHORT;
   }

   @Override
   public byte byteValue() {
      // Narrowing keeps the low 8 bits, so 300 gives 44 and -129 gives 127.
      return (byte) mShort;
   }

   @Override
   public short shortValue() {
      return mShort;
   }

   @Override
   public int intValue() {
      return mShort;
   }

   @Override
   public long longValue() {
      return mShort;
   }

   @Override
   public BigDecimal decimalValue() {
      return new BigDecimal(mShort);
   }

   @Override
   public float floatValue() {
      return mShort;
   }

   @Override
   public double doubleValue() {
      return mShort;
   }

   @Override
   public boolean booleanValue() {
      return mShort == 1;
   }
}
