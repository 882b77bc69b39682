/*
 * Extractor whose result is a statement source describing the document.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.common.rdf.StatementSource;

public interface RDFExtractor extends Extractor<StatementSource> {
}
