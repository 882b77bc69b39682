package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.io.Reader;
import java.util.Set;

/**
 * <p>RDF extractor that attaches every extracted mention to the document,
 * but does not attempt to link them to any KB resource.</p>
 *
 */
public class MentionRDFExtractor extends AbstractEntityRDFExtractor {

	@Override
	EntityExtractor<Spans> getExtractor(final Connection theConnection) {
		return BasicMentionExtractor.getDefault(theConnection);
	}

	@Override
	protected StatementSource extractFromText(final Connection theConnection,
	                                          final IRI theDocIri,
	                                          final Reader theText) throws Exception {

		// A set, so identical statements from repeated mentions are stored once.
		final Set<Statement> aModel = Sets.newHashSet();
		// The default mention extractor is obtained from the connection on every call. Each span
		// is added without any KB link.
		for (final Span aEntity : (Iterable<Span>) BasicMentionExtractor.getDefault(theConnection).extract(theText).stream()::iterator) {
			addEntity(aModel, theDocIri, aEntity, false, true);
		}
		return MemoryStatementSource.of(aModel);
	}

}
