package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.Spans;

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

}
