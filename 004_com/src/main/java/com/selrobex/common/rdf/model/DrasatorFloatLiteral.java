/*
 * Stores an xsd:float as a primitive float next to its label. Casts supply the integral views, and
 * doubleValue widens the float. Equality needs the other literal's floatValue to match and its
 * datatype IRI to equal this one's, compared with Guava's null-safe Objects.equal.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;
import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * Drasator literal for float values.
 */
final class DrasatorFloatLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private final float mFloat;

   DrasatorFloatLiteral(final String theLabel) {
      super(theLabel);
      mFloat = DatatypeConverter.parseFloat(theLabel);      
   }
   
    DrasatorFloatLiteral(final float theValue) {
      super(DatatypeConverter.printFloat(theValue));
     mFloat = theValue;      
    }
   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.FLOAT;
   }

   @Override
   public IRI getDatatype() {
      return Datatype.FLOAT.iri();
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
            // A literal whose floatValue throws is treated as unequal: IllegalArgumentException
            // from DrasatorBooleanLiteral, or NumberFormatException from DrasatorDurationLiteral.
            // A double literal 0.5 matches by value but fails on datatype.
            return mFloat == aLiteral.floatValue() && Objects.equal(getDatatype(), aLiteral.getDatatype());
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }

   @Override
   public byte byteValue() {
      return (byte) mFloat;
   }

   @Override
   public short shortValue() {
      return (short) mFloat;
   }

   @Override
   public int intValue() {
      // The cast drops the fraction toward zero, so -2.9f gives -2, and NaN gives 0.
      return (int) mFloat;
   }

   @Override
   public long longValue() {
      return (long) mFloat;
   }

   @Override
   public BigDecimal decimalValue() {
      // new BigDecimal(float) widens to double and keeps the exact binary value, so 0.1f becomes
      // 0.100000001490116119384765625.
      return new BigDecimal(mFloat);
   }

   @Override
   public float floatValue() {
      return mFloat;
   }

   @Override
   public double doubleValue() {
      return mFloat;
   }

   @Override
   public boolean booleanValue() {
      return mFloat == 1.0f;
   }
}
