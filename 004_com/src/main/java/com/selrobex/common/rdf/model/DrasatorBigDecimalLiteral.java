/*
 * An xsd:decimal literal that keeps both a label and a BigDecimal. Built from a number, the label
 * is the number's lexical form; built from a label, the number is parsed from the trimmed label.
 * The numeric accessors read the BigDecimal. Equality and hashing go by numeric value, not scale.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;

/**
 * An xsd:decimal literal backed by a BigDecimal. Equal decimals of different scale (1.0 and 1.00)
 * are equal literals.
 */
final class DrasatorBigDecimalLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private static final long serialVersionUID = 6000215389532218330L;

   private final BigDecimal mDecimal;

   DrasatorBigDecimalLiteral(final BigDecimal theDecimal) {
      super(DatatypeConverter.printDecimal(theDecimal));
      mDecimal = theDecimal;
   }

   DrasatorBigDecimalLiteral(final String theLabel) {
      super(theLabel);
      // A label that isn't a decimal makes the BigDecimal constructor throw NumberFormatException,
      // so such a literal is refused at creation.
      mDecimal = new BigDecimal(theLabel.trim());
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.DECIMAL;
   }

   @Override
   public byte byteValue() {
      return mDecimal.byteValue();
   }

   @Override
   public short shortValue() {
      return mDecimal.shortValue();
   }

   @Override
   public int intValue() {
      return mDecimal.intValue();
   }

   @Override
   public long longValue() {
      return mDecimal.longValue();
   }

   @Override
   public BigInteger integerValue() {
      return mDecimal.toBigInteger();
   }

   @Override
   public BigDecimal decimalValue() {
      return mDecimal;
   }

   @Override
   public float floatValue() {
      return mDecimal.floatValue();
   }

   @Override
   public double doubleValue() {
      return mDecimal.doubleValue();
   }

   @Override
   public boolean booleanValue() {
      // True only when the value is numerically 1, so 1.0 and 1.00 are true while 0 and 2 are
      // false.
      return mDecimal.compareTo(BigDecimal.ONE) == 0;
   }

   @Override
   public int hashCode() {
      // Stripping trailing zeros makes 1.0 and 1.00 both hash as 1, which matches equals since it
      // uses compareTo rather than BigDecimal.equals.
      return mDecimal.stripTrailingZeros().hashCode();
   }

   @Override
   public boolean equals(final Object theObj) {
      if (theObj == this) {
         return true;
      }
      if (theObj instanceof Literal) {
         final Literal aLiteral = (Literal) theObj;
         try {
            return BuiltInLiteralUtils.datatypesEqual(this, aLiteral) && mDecimal.compareTo(aLiteral.decimalValue()) == 0;
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }
}
