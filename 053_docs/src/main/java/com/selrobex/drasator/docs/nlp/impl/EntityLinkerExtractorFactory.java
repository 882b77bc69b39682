/*
 * Registers the entity linker as a Spans extractor: name() and getExtractorIRI() identify it, and
 * create() returns the default linker for the given connection.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.EntityExtractorFactory;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.plan.PlanNode;
import com.drasator.stark.IRI;

import java.io.IOException;

/**
 * A factory for the {@link EntityLinker} extractor.
 *
 */
public class EntityLinkerExtractorFactory implements EntityExtractorFactory<Spans> {

	/**
	 * Package-private, so other classes in this package can use the same string that name()
	 * returns.
	 */
	static final String NAME = "EntityLinker";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public IRI getExtractorIRI() {
		return BitesVocabulary.Linker;
	}

	@Override
	public EntityExtractor<Spans> create(final Connection theConnection, final PlanNode theBody) throws IOException {
		// The plan node body is not used here; only the connection is passed on to pick the
		// linker.
		return EntityLinker.getDefault(theConnection);
	}
}
