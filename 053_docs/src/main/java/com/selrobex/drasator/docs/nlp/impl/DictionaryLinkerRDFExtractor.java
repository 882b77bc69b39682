/*
 * Supplies the dictionary-based extractor to the RDF conversion in AbstractEntityRDFExtractor by
 * overriding its extractor hook.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Spans;

import java.io.IOException;

/**
 * An RDF extractor for the {@link DictionaryLinker}.
 *
 */
public class DictionaryLinkerRDFExtractor extends AbstractEntityRDFExtractor {

	@Override
  EntityExtractor<Spans> getExtractor(final Connection theConnection) throws IOException {
	  // Any IOException from getting the default linker goes to the caller unchanged.
	  return DictionaryLinker.getDefault(theConnection);
  }
}
