/*
 * Common literal behaviour over a stored label. The value accessors parse the label with
 * XMLDatatypeUtil on every call, and booleans go through DrasatorBooleanLiteral's normalizing.
 * Equality compares label, language and datatype string. The datatype comes from getDatatype,
 * which this class leaves to subclasses. The language here is always empty.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * Base of the Drasator literals: holds the label. The value accessors parse the label on each call;
 * subclasses backed by a parsed value override them. Two literals are equal when label, datatype and
 * language are equal.
 */
abstract class AbstractDrasatorLiteral implements Literal, DrasatorValue {

   private static final long serialVersionUID = 2876312785342452512L;

   private final String mLabel;

   AbstractDrasatorLiteral(final String theLabel) {
      // The explicit check makes a null label fail at construction, rather than later in hashCode,
      // equals or toString.
      if (theLabel == null) {
         throw new NullPointerException("Literal label cannot be null");
      }
      mLabel = theLabel;
   }

   @Override
   public String getLabel() {
      return mLabel;
   }

   @Override
   public String stringValue() {
      return mLabel;
   }

   @Override
   public Optional<String> getLanguage() {
      // With an empty language, equals matches only literals with no language. Subclasses can
      // override this, since equals reads the language through the method.
      return Optional.empty();
   }

   @Override
   public byte byteValue() {
      // Each accessor parses the label anew. When the label doesn't fit the type, the parser's
      // exception goes to the caller.
      return XMLDatatypeUtil.parseByte(mLabel);
   }

   @Override
   public short shortValue() {
      return XMLDatatypeUtil.parseShort(mLabel);
   }

   @Override
   public int intValue() {
      return XMLDatatypeUtil.parseInt(mLabel);
   }

   @Override
   public long longValue() {
      return XMLDatatypeUtil.parseLong(mLabel);
   }

   @Override
   public BigInteger integerValue() {
      return XMLDatatypeUtil.parseInteger(mLabel);
   }

   @Override
   public BigDecimal decimalValue() {
      return XMLDatatypeUtil.parseDecimal(mLabel);
   }

   @Override
   public float floatValue() {
      return XMLDatatypeUtil.parseFloat(mLabel);
   }

   @Override
   public double doubleValue() {
      return XMLDatatypeUtil.parseDouble(mLabel);
   }

   @Override
   public boolean booleanValue() {
      // The label is normalized first, so any label the normalizer maps to "true" or "false" is
      // accepted. Anything else throws IllegalArgumentException.
      String aNormalized = DrasatorBooleanLiteral.normalizeBooleanLabel(mLabel);
      if (aNormalized.equals("true")) {
         return true;
      }
      else if (aNormalized.equals("false")) {
         return false;
      }
      throw new IllegalArgumentException("Not a boolean value: " + mLabel);
   }

   @Override
   public XMLGregorianCalendar calendarValue() {
      return XMLDatatypeUtil.parseCalendar(mLabel);
   }

   @Override
   public int hashCode() {
      // Equal literals always have equal labels, so hashing the label alone stays consistent with
      // equals.
      return mLabel.hashCode();
   }

   @Override
   public boolean equals(final Object theObj) {
      if (theObj == this) {
         return true;
      }
      if (!(theObj instanceof Literal)) {
         return false;
      }
      final Literal aLiteral = (Literal) theObj;
      final IRI aDatatype = getDatatype();
      final IRI aOtherDatatype = aLiteral.getDatatype();
      // Datatypes are compared by their strings, so IRI objects from different value factories
      // still match. A null datatype matches only another null datatype.
      return mLabel.equals(aLiteral.getLabel())
             && getLanguage().equals(aLiteral.getLanguage())
             && (aDatatype == null ? aOtherDatatype == null
                                   : aOtherDatatype != null && aDatatype.stringValue().equals(aOtherDatatype.stringValue()));
   }

   @Override
   public String toString() {
      final IRI aDatatype = getDatatype();
      // A datatyped literal prints as "label"^^<iri>; for example, label 5 with datatype d gives
      // "5"^^<d>. With no datatype, only the quoted label is printed.
      return aDatatype == null
             ? '"' + mLabel + '"'
             : '"' + mLabel + "\"^^<" + aDatatype.stringValue() + '>';
   }
}
