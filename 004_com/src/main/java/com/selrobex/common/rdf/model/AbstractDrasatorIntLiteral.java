/*
 * Int literals keep the parsed value next to the label. The numeric accessors read the value
 * instead of parsing, converting it as Java casts and widenings do. Equality and hashing go by the
 * value, so different spellings of one number match.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;

/**
 * Base of the literals backed by int values; subclasses name the datatype. Two such literals are
 * equal when their datatypes are equal and their values are equal.
 */
abstract class AbstractDrasatorIntLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private static final long serialVersionUID = 5190467423498512331L;

   private final int mValue;

   AbstractDrasatorIntLiteral(final int theValue) {
      // printInt gives the canonical label; for example, 42 becomes "42".
      super(DatatypeConverter.printInt(theValue));
      mValue = theValue;
   }

   /**
    * Throws {@link NumberFormatException} (an {@link IllegalArgumentException}) when the label is
    * not a int.
    */
   AbstractDrasatorIntLiteral(final String theLabel) {
      super(theLabel);
      // The label is kept exactly as given, but the value is parsed from the trimmed label. So " 7
      // " holds 7 and keeps its spaces.
      mValue = DatatypeConverter.parseInt(theLabel.trim());
   }

   @Override
   public byte byteValue() {
      // Narrowing keeps the low bits; for example, 300 gives (byte) 44.
      return (byte) mValue;
   }

   @Override
   public short shortValue() {
      return (short) mValue;
   }

   @Override
   public int intValue() {
      return mValue;
   }

   @Override
   public long longValue() {
      return mValue;
   }

   @Override
   public BigInteger integerValue() {
      return BigInteger.valueOf(mValue);
   }

   @Override
   public BigDecimal decimalValue() {
      return BigDecimal.valueOf(mValue);
   }

   @Override
   public float floatValue() {
      return mValue;
   }

   @Override
   public double doubleValue() {
      return mValue;
   }

   @Override
   public boolean booleanValue() {
      // Only 1 is true; 0, 2 and -1 are all false, and nothing throws.
      return mValue == 1;
   }

   @Override
   public int hashCode() {
      return Integer.hashCode(mValue);
   }

   @Override
   public boolean equals(final Object theObj) {
      if (theObj == this) {
         return true;
      }
      if (theObj instanceof Literal) {
         final Literal aLiteral = (Literal) theObj;
         try {
            // The other literal is read through longValue. If its label doesn't parse, that throws
            // NumberFormatException, an IllegalArgumentException, which is caught and treated as
            // unequal. Datatypes must also match, so an equal number of another type doesn't
            // count.
            return BuiltInLiteralUtils.datatypesEqual(this, aLiteral) && mValue == aLiteral.longValue();
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }
}
