/*
 * Long literals keep the parsed value next to the label. The numeric accessors convert that value
 * with Java casts and widenings instead of parsing. Equality and hashing go by the value and
 * datatype, so differently written labels of one number match.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;

/**
 * Base of the literals backed by long values; subclasses name the datatype. Two such literals are
 * equal when their datatypes are equal and their values are equal.
 */
abstract class AbstractDrasatorLongLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private static final long serialVersionUID = -811734519307447716L;

   private final long mValue;

   AbstractDrasatorLongLiteral(final long theValue) {
      // printLong gives the label, so the label always matches the value.
      super(DatatypeConverter.printLong(theValue));
      mValue = theValue;
   }

   /**
    * Throws {@link NumberFormatException} (an {@link IllegalArgumentException}) when the label is
    * not a long.
    */
   AbstractDrasatorLongLiteral(final String theLabel) {
      super(theLabel);
      // The label is stored untrimmed, but the value is parsed from the trimmed label; " 9 " holds
      // 9.
      mValue = DatatypeConverter.parseLong(theLabel.trim());
   }

   @Override
   public byte byteValue() {
      return (byte) mValue;
   }

   @Override
   public short shortValue() {
      return (short) mValue;
   }

   @Override
   public int intValue() {
      // Narrowing keeps the low 32 bits; for example, 4294967297 gives 1.
      return (int) mValue;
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
      // A float has a 24-bit mantissa, so large values round; for example, 16777217 gives
      // 16777216.0f. A double rounds past 2^53.
      return mValue;
   }

   @Override
   public double doubleValue() {
      return mValue;
   }

   @Override
   public boolean booleanValue() {
      // Only 1 is true; every other value, 0 and -1 included, is false, and nothing throws.
      return mValue == 1;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(mValue);
   }

   @Override
   public boolean equals(final Object theObj) {
      if (theObj == this) {
         return true;
      }
      if (theObj instanceof Literal) {
         final Literal aLiteral = (Literal) theObj;
         try {
            // The other literal is read through longValue. A label that doesn't parse throws an
            // IllegalArgumentException, which is caught and reported as unequal.
            return BuiltInLiteralUtils.datatypesEqual(this, aLiteral) && mValue == aLiteral.longValue();
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }
}
