/*
 * Extractor whose result is a Reader over the document's plain text.
 */
package com.selrobex.drasator.docs.extraction;

import java.io.Reader;

public interface TextExtractor extends Extractor<Reader> {
}
