/*
 * Registers the basic mention extractor under the BitesVocabulary.BasicExtractor IRI, so the
 * registry's service-loader scan can create it through its implicit public no-argument
 * constructor.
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

public class BasicMentionExtractorFactory implements EntityExtractorFactory<Spans> {

    @Override
    public IRI getExtractorIRI() {
        return BitesVocabulary.BasicExtractor;
    }

    @Override
    public EntityExtractor<Spans> create(Connection conn, PlanNode theBody) throws IOException {
        // Ignores the plan body and returns the default extractor for the given connection.
        return BasicMentionExtractor.getDefault(conn);
    }

    @Override
    public String name() {
        return "MentionExtractor";
    }
}
