/*
 * Defines a stored, indexed Lucene long field whose type is built once in a static initializer and
 * then frozen, so every instance shares one immutable FieldType and the constructor only sets the
 * name and the raw long value.
 */
package com.selrobex.drasator.search.waldo;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.FieldInfo;

final class WaldoLongField extends Field {
	  static final FieldType WALDO_LONG_FIELD_TYPE;
	  static {
	      WALDO_LONG_FIELD_TYPE = new FieldType(LongField.TYPE_STORED);
	      // A precision step of Integer.MAX_VALUE makes Lucene index the long as one
	      // full-precision term instead of several lower-precision trie terms.
	      WALDO_LONG_FIELD_TYPE.setNumericPrecisionStep(Integer.MAX_VALUE);
	      WALDO_LONG_FIELD_TYPE.setStoreTermVectors(false);

	      WALDO_LONG_FIELD_TYPE.setIndexed(true);
	      WALDO_LONG_FIELD_TYPE.setStored(true);
	      WALDO_LONG_FIELD_TYPE.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
	      WALDO_LONG_FIELD_TYPE.setTokenized(false);
	      WALDO_LONG_FIELD_TYPE.setStoreTermVectorPositions(false);
	      WALDO_LONG_FIELD_TYPE.setStoreTermVectorPayloads(false);
	      WALDO_LONG_FIELD_TYPE.setOmitNorms(false);
	      WALDO_LONG_FIELD_TYPE.setNumericType(FieldType.NumericType.LONG);
	      // After freezing, any setter call on the shared type throws, so no field using it can
	      // change it.
	      WALDO_LONG_FIELD_TYPE.freeze();
	  }
	  
	  public final static int ID_PRECISION = Integer.MAX_VALUE;

	  /**
	   * @param theName    field name
	   * @param theValue   the value
	   */
	  WaldoLongField(String theName, long theValue) {
	      super(theName, WALDO_LONG_FIELD_TYPE);
	      // fieldsData holds the boxed long that Lucene reads as this field's numeric value.
	      fieldsData = theValue;
	  }
	}
