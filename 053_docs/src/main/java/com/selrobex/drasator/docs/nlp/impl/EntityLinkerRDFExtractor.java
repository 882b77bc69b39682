package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Spans;

import java.io.IOException;

/**
 * An RDF Extractor that generates {@link com.selrobex.drasator.docs.nlp.Span} annotations using {@link com.selrobex.drasator.docs.nlp.EntityExtractor#extract(java.io.Reader)} and
 * converts them to RDF.
 *
 * @see AbstractEntityRDFExtractor
 */
public class EntityLinkerRDFExtractor extends AbstractEntityRDFExtractor {

	/**
	 * Builds the same default linker as the factory, so it throws IllegalArgumentException when
	 * search is not enabled on the database.
	 */
	@Override
	EntityExtractor<Spans> getExtractor(final Connection theConnection) throws IOException {
		return EntityLinker.getDefault(theConnection);
	}
}
