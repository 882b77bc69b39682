package com.selrobex.drasator.search.waldo;

import com.drasator.stark.Literal;

import java.io.Reader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

public final class WaldoFields {

	/**
	 * Default field of the query parser in DocumentSearchable.
	 */
	public static final String VALUE = "value";

	public static Document document(long theId, Literal theLiteral) {
		final Document aDoc = LuceneUtils.document(theId);
		aDoc.add(value(theLiteral));
		return aDoc;
	}

	public static Field value(final Literal theLiteral) {
		return value(theLiteral.label());
	}

	public static Field value(final String theValue) {
		return new Field(VALUE, theValue, WaldoValueFieldType.INSTANCE);
	}

	public static Field value(final Reader theValue) {
		return new Field(VALUE, theValue, WaldoValueFieldType.INSTANCE);
	}

	/**
	 * Values are tokenized with positions so phrase queries work, but not stored; by default norms
	 * are omitted so field length does not affect scores. Frozen so the shared instance cannot change.
	 */
	static final class WaldoValueFieldType extends FieldType {
		static final WaldoValueFieldType INSTANCE = new WaldoValueFieldType(false);

		/**
		 * With norms computed, a hit in a shorter value scores higher
		 */
		WaldoValueFieldType(final boolean theComputeNorms) {
			setOmitNorms(!theComputeNorms);
			setStored(false);
			setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
			setTokenized(true);
			freeze();
		}
	}
}
