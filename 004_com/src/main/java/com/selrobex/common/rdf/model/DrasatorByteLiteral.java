/*
 * Holds an xsd:byte as a primitive byte next to its label. Every numeric accessor widens that byte
 * without loss, and booleanValue is true only for 1.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.IRI;

/**
 * Drasator literal for byte values.
 */
final class DrasatorByteLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private final byte mByte;

   DrasatorByteLiteral(final byte theValue) {
      // The label is printed from the value, so both agree; the string constructor below keeps the
      // caller's label and parses the value from it.
      super(DatatypeConverter.printByte(theValue));
      mByte = theValue;
   }

   DrasatorByteLiteral(final String theLabel) {
      super(theLabel);
      mByte = DatatypeConverter.parseByte(theLabel);
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.BYTE;
   }

   @Override
   public IRI getDatatype() {
      return Datatype.BYTE.iri();
   }

   @Override
   public byte byteValue() {
      return mByte;
   }

   @Override
   public short shortValue() {
      return mByte;
   }

   @Override
   public int intValue() {
      return mByte;
   }

   @Override
   public long longValue() {
      return mByte;
   }

   @Override
   public BigDecimal decimalValue() {
      // The byte is promoted to int, so the BigDecimal is exact with scale 0; for example, -5
      // becomes -5.
      return new BigDecimal(mByte);
   }

   @Override
   public float floatValue() {
      return mByte;
   }

   @Override
   public double doubleValue() {
      return mByte;
   }

   @Override
   public boolean booleanValue() {
      return mByte == 1;
   }
}
