/*
 * Represents xsd:boolean with exactly two shared instances, TRUE and FALSE, which the private
 * constructor builds and the create factories hand out after mapping labels and numeric forms onto
 * them. The hash is fixed from the label at construction. Equality accepts any Literal whose
 * datatype matches and whose booleanValue agrees. Every numeric accessor throws
 * IllegalArgumentException, and equals methods such as DrasatorDoubleLiteral's catch that and read
 * it as inequality.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;

public final class DrasatorBooleanLiteral implements DrasatorBuiltInLiteral {

   private final boolean mBoolean;

   private final int mHashCode;

   public static final Literal TRUE = new DrasatorBooleanLiteral(true);

   public static final Literal FALSE = new DrasatorBooleanLiteral(false);

   private DrasatorBooleanLiteral(final boolean theValue) {
      mBoolean = theValue;
      // mBoolean must be assigned first because getLabel reads it; the stored hash is the hash of
      // "true" or "false".
      mHashCode = getLabel().hashCode();
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.BOOLEAN;
   }

   public static Literal create(final boolean theValue) {
      // Nothing is allocated: every call returns one of the two shared constants.
      return theValue ? TRUE : FALSE;
   }

   public static Literal create(final String theLabel) {

      // Example: " TRUE " normalizes to "true" and yields TRUE, while "1" and "0" are mapped
      // before any trimming.
      String aNormalized = normalizeBooleanLabel(theLabel);

      if (aNormalized.equals("true")) {
         return TRUE;
      }
      else if (aNormalized.equals("false")) {
         return FALSE;
      }

      // check for other "non-standard" values

      long aLong = DatatypeConverter.parseLong(theLabel);
      // Labels such as "01" or "00" fail the text match but reach the numeric parse, giving TRUE
      // or FALSE. Any other number, such as "2", reaches the throw below.
      if (aLong == 0L) {
         return FALSE;
      }
      else if (aLong == 1L) {
         return TRUE;
      }

      throw new IllegalArgumentException("Invalid label for a boolean literal: " + theLabel);
   }

   static String normalizeBooleanLabel(String theLabel) {
      if ("1".equals(theLabel)) {
         return "true";
      }

      if ("0".equals(theLabel)) {
         return "false";
      }

      // Any other label is trimmed and lower-cased; a null label reaches trim and throws
      // NullPointerException.
      return theLabel.trim().toLowerCase();
   }

   @Override
   public boolean equals(final Object o) {
      if (o == null)
         return false;
      if (o == this)
         return true;
      if (o instanceof Literal) {
         Literal aLiteral = (Literal) o;
         try {
            // The datatype check runs first, so booleanValue is called only on a literal with a
            // matching datatype. An IllegalArgumentException from either call counts as not equal.
            return BuiltInLiteralUtils.datatypesEqual(this, aLiteral) && mBoolean == aLiteral.booleanValue();
         }
         catch (IllegalArgumentException e) {
            return false;
         }

      }
      return false;
   }

   @Override
   public int hashCode() {
      return mHashCode;
   }

   @Override
   public String getLabel() {
      return String.valueOf(mBoolean);
   }

   public byte byteValue() {
      // Booleans have no numeric view, so this accessor and the ones below throw rather than treat
      // true as 1.
      throw new IllegalArgumentException();
   }

   public short shortValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public int intValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public long longValue() {
      throw new IllegalArgumentException();
   }

   public BigDecimal decimalValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public float floatValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public double doubleValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public boolean booleanValue() {
      return mBoolean;
   }

   @Override
   public Optional<String> getLanguage() {
      return Optional.empty();
   }

   public BigInteger integerValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public XMLGregorianCalendar calendarValue() {
      throw new IllegalArgumentException();
   }

   @Override
   public String stringValue() {
      return getLabel();
   }
   
   @Override
   public String toString() {
      // Renders as "true"^^<iri>, with the IRI taken from DrasatorBuiltInLiteral's default
      // getDatatype.
      return String.format("\"%s\"^^<%s>", getLabel(), getDatatype());
   }

}
