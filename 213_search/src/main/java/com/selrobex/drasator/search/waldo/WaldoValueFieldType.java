package com.selrobex.drasator.search.waldo;

import org.apache.lucene.document.FieldType;

/**
 * A {@link org.apache.lucene.document.FieldType FieldType} for indexing RDF {@link org.openrdf.model.Value Values} for
 * search.  The resulting index can be used as a normal Lucene index, or searched using Waldo.
 */
final class WaldoValueFieldType extends FieldType {
  static final WaldoValueFieldType INSTANCE = new WaldoValueFieldType();

  private WaldoValueFieldType() {
    // Indexed and tokenized but not stored, so values are searchable but cannot be read back from
    // the index. Omitted norms drop field-length normalization from scoring.
    setIndexed(true);
    setOmitNorms(true);
    setStored(false);
    setTokenized(true);
    freeze();
  }
}
