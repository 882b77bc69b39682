/*
 * Stores an xsd:double as a primitive double next to its label, and Java casts supply the integral
 * and float views. Equality needs the same numeric value and a datatype IRI exactly equal to
 * xsd:double. A literal of another numeric datatype with the same value is therefore unequal.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Drasator literal for double values.
 */

final class DrasatorDoubleLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private final double mDouble;

   DrasatorDoubleLiteral(final String theLabel) {
      super(theLabel);
      mDouble = DatatypeConverter.parseDouble(theLabel);
   }

   DrasatorDoubleLiteral(final double theDouble) {
      super(DatatypeConverter.printDouble(theDouble));
      mDouble = theDouble;
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.DOUBLE;
   }

   @Override
   public IRI getDatatype() {
      return Datatype.DOUBLE.iri();
   }

   @Override
   public boolean equals(final Object o) {
      if (o == null)
         return false;
      if (o == this)
         return true;
      if (o instanceof Literal) {
         final Literal aLiteral = (Literal) o;
         try {
            // Values are compared with primitive ==, so 0.0 equals -0.0 and a NaN literal equals
            // only itself. An IllegalArgumentException from a non-numeric literal's doubleValue,
            // including the NumberFormatException DrasatorDurationLiteral throws, gives false.
            return mDouble == aLiteral.doubleValue() && XMLSchema.DOUBLE.equals(aLiteral.getDatatype());
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }

   @Override
   public byte byteValue() {
      // The cast truncates toward zero and then narrows, so 300.7 becomes int 300 and then byte
      // 44.
      return (byte) mDouble;
   }

   @Override
   public short shortValue() {
      return (short) mDouble;
   }

   @Override
   public int intValue() {
      return (int) mDouble;
   }

   @Override
   public long longValue() {
      return (long) mDouble;
   }

   @Override
   public BigDecimal decimalValue() {
      // BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1 rather than its full
      // binary expansion; NaN or infinity throws NumberFormatException.
      return BigDecimal.valueOf(mDouble);
   }

   @Override
   public float floatValue() {
      return (float) mDouble;
   }

   @Override
   public double doubleValue() {
      return mDouble;
   }

   @Override
   public boolean booleanValue() {
      return mDouble == 1.0;
   }
}
